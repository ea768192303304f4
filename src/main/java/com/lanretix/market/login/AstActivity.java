/*
 * Runs the start-up login flow as a chain of steps. A version check runs through LogicManager
 * first. If no update dialog appears, or the user skips it, a stored token is loaded from the KSL
 * file on a background task and sent for authentication. The result is then saved, and one of the
 * LoginUtils screens opens before this activity finishes. Each step hands off through an mHandler
 * message, so screen changes run on the handler's looper while file I/O runs in MarketAsyncTask.
 * mAliasAuId is shared between the load and save steps.
 */
package com.lanretix.market.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanretix.market.activity.ActivitySelfVersionUp;
import com.lanretix.market.api.SimpleResponse;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.KslFile;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.startup.dialog.Dialog;
import com.lanretix.market.startup.dialog.DialogUpdate;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.MarketAsyncTask;
import com.lanretix.market.xml.CocoaResult;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AstActivity extends LoginActivity {
    private static final String TAG_PH11K = "PH11-1-KANTAN";

    /**
     * The 1xxx codes drive the next step of the flow, the 3xxx codes open a result screen and the
     * 4xxx codes open an error screen; the handler finishes this activity after every 3xxx and
     * 4xxx code.
     */
    private static final int MSG_LOAD_TOKEN = 1000;
    private static final int MSG_AUTH_TOKEN = 1100;
    private static final int MSG_SAVE_TOKEN = 1200;

    private static final int MSG_SHOW_ALREADY_SET = 3000;
    private static final int MSG_SHOW_IDPW = 3100;
    private static final int MSG_SHOW_PW = 3200;

    private static final int MSG_SHOW_PW_ERROR = 4100;
    private static final int MSG_SHOW_OTHER_ERROR = 4200;

    /**
     * Lets the anonymous callbacks and tasks pass this activity without qualifying it.
     */
    private AstActivity self = this;

    /**
     * Filled from the KSL file during loading, replaced by the alias in the auth result during
     * saving, and shown on the already-set screen.
     */
    private String mAliasAuId = null;
    private File mKslFile;

    private DialogManager mDialogManager;
    private LogicManager mLogicManager;

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread, so
     * background tasks post here to reach UI work; unknown codes return false and fall through to
     * the Handler's own handleMessage.
     */
    private Handler mHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
            case MSG_LOAD_TOKEN:
                startLoadToken();
                break;
            case MSG_AUTH_TOKEN:
                // The obj type must match what the sender put in: a String token here, AuthData
                // for saving, a String alias for the already-set and password screens, and an
                // Integer result code for both error screens.
                String token = (String) msg.obj;
                requestAuthToken(token);
                break;
            case MSG_SAVE_TOKEN:
                AuthData authData = (AuthData) msg.obj;
                startSaveToken(authData);
                break;
            case MSG_SHOW_ALREADY_SET:
                LoginUtils.showAlreadySetActivity(self, (String) msg.obj);
                finish();
                break;
            case MSG_SHOW_IDPW:
                // The ID/password screen always gets null here, whatever obj the message carries.
                LoginUtils.showIdPwActivity(self, null);
                finish();
                break;
            case MSG_SHOW_PW:
                LoginUtils.showPwActivity(self, (String) msg.obj);
                finish();
                break;
            case MSG_SHOW_PW_ERROR:
                LoginUtils.showInvalidPwErrorActivity(self, (Integer) msg.obj);
                finish();
                break;
            case MSG_SHOW_OTHER_ERROR:
                LoginUtils.showOtherErrorActivity(self, (Integer) msg.obj);
                finish();
                break;
            default:
                return false;
            }
            return true;
        }
    });

    /**
     * 生成時処理
     * 
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init has to come first because the version check uses mLogicManager and the dialogs need
        // DialogManager bound to this activity.
        this.init();
        this.showProgressDialog();

        KSLUtil keyUtil = new KSLUtil(getApplicationContext());
        try {
            keyUtil.checkKslFileRegenerate();
        } catch (IOException e) {
            // An IOException while regenerating the key file stops the flow before the version
            // check and opens the error screen with code -1.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_OTHER_ERROR, -1));
            return;
        }

        requestCheckVersion();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // フィンッシュの場合はダイアログ対策の為呼び出す
        if (this.isFinishing()) {
            // The progress dialog is dismissed only when the activity is finishing; a pause for
            // any other reason leaves it showing.
            dismissProgressDialog();
        }
    }

    private void init() {
        // The path comes from the app package, for example a package p.q gives
        // /data/data/p.q/market.ksf.
        mKslFile = new File(String.format("/data/data/%s/market.ksf", getPackageName()));

        KStaticInfo.initialize(getApplicationContext());

        mDialogManager = DialogManager.getInstance();
        mDialogManager.setActivity(this);
        mDialogManager.initialize();
        mDialogManager.isSuspenedNow = false;

        mLogicManager = new LogicManager();
        mLogicManager.initialize(this);
    }

    private void requestCheckVersion() {
        KLog.debug(TAG_PH11K, "CheckVersion2");

        LogicCallback callback = new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
                // A result can arrive after the activity has begun finishing; returning early
                // keeps the flow from opening dialogs or screens from a closed activity.
                if (AstActivity.this.isFinishing()) {
                    return;
                }
                // The server URLs and keys are stored before the update decision, so they are kept
                // even when an update dialog follows.
                saveCheckVersionData(param);
                KLog.debug(TAG_PH11K, "アップデートの有無判定");
                if (hasUpdates(param)) {
                    boolean must = getBoolean(param, "KEY_VERSIONUP_MUST");
                    String version = (String) param.get("KEY_VERSIONUP_VERSION");
                    String url = (String) param.get("KEY_VERSIONUP_URL");
                    String dt = (String) param.get("KEY_VERSIONUP_DT");
                    showDialogUpdate(must, version, url, dt);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_TOKEN);
                }
            }

            @Override
            public void taskCancelCallback(LogicType type, LogicParameter param) {
                if (AstActivity.this.isFinishing()) {
                    return;
                }
                int resultCode = -1;
                if (param != null) {
                    // A null parameter leaves the error code at -1.
                    resultCode = param.getResultCode();
                }
                LoginUtils.showOtherErrorActivity(self, resultCode);
                finish();
            }
        };

        //バージョンチェックの実行
        LogicParameter param = new LogicParameter();
        // The version check runs as LogicType.UPDATE with an empty parameter; queuing must come
        // before startQueue.
        mLogicManager.setQueue(LogicType.UPDATE, callback, param);
        mLogicManager.startQueue();
    }

    private boolean hasUpdates(LogicParameter response) {
        boolean must = getBoolean(response, "KEY_VERSIONUP_MUST");
        boolean need = getBoolean(response, "KEY_VERSIONUP_NEED");

        KLog.debug(TAG_PH11K, "must:", must, "need:", need);

        boolean result = false;
        SaveData data = SaveData.getInstance();
        // && binds tighter than ||, so this reads must || (need && showUpdateDialog); for example
        // must=false, need=true, showUpdateDialog=false gives false and no dialog.
        if (must || need && data.showUpdateDialog) {
            result = true;
        }

        // The flag is set back to true when a dialog will show or when no update is offered at
        // all, so only an optional update with the flag already false leaves it unchanged. A
        // failed save is ignored, and the in-memory flag still changes.
        if (result || (!must && !need)) {
            data.showUpdateDialog = true;
            try {
                SaveData.saveDatasToFile(getApplicationContext());
            } catch (Throwable ex) {}
        }

        return result;
    }

    private boolean getBoolean(LogicParameter param, String key) {
        // A missing key gives false, while a value that is not a Boolean throws
        // ClassCastException.
        Boolean val = (Boolean) param.get(key);
        if (val != null) {
            return val.booleanValue();
        } else {
            return false;
        }
    }

    private void saveCheckVersionData(Map<String, Object> response) {
        DataManager dataManager = DataManager.getInstance();
        // Each value is passed on as read, so a key missing from the response hands null to its
        // setter.
        String topUrl = (String)response.get("KEY_TOPURL");
        dataManager.setTopUrl(topUrl);
        String helpUrl = (String)response.get("KEY_HELPURL");
        dataManager.setHelpUrl(helpUrl);

        String guideline = (String) response.get("KEY_SETTING_GUIDELINE");
        dataManager.setGuidelineUrl(guideline);

        String captcha = (String) response.get("KEY_CAPTCHA_AUTH_URL");
        dataManager.setCaptchaAuthUrl(captcha);

        String auOneIdLink = (String) response.get("KEY_SETTING_AU_ONE_ID_LINK");
        dataManager.setAuoneIdLink(auOneIdLink);

        String showAppIntervalInfo = (String) response.get("KEY_SETTING_SHOW_APP_INTERVAL_INFO");
        dataManager.setShowAppIntervalInfo(showAppIntervalInfo);

        String cpKey = (String) response.get("KEY_SETTING_CP_KEY");
        dataManager.setCpKey(cpKey);

        String cpSecret = (String) response.get("KEY_SETTING_CP_SECRET");
        dataManager.setCpSecret(cpSecret);

        String wifiSize = (String) response.get("KEY_AU_WIFI_SIZE");
        dataManager.setAuWifiSize(wifiSize);

        String wifiUrl = (String) response.get("KEY_AU_WIFI_URL");
        dataManager.setAuWifiUrl(wifiUrl);
    }

    private void startLoadToken() {
        new MarketAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                KLog.debug(TAG_PH11K, "KSL読み込み");

                // Only these three entries are asked for from the KSL file.
                Set<String> keys = new HashSet<String>();
                keys.add("KEY_ASTPROXY_AUONE_TOKEN_SET");
                keys.add("KEY_ALIAS_AU_ONE_ID");
                keys.add("KEY_SYSTEM_AU_ONE_ID");

                String auOneToken = null;
                try {
                    Map<String, String> datas = KslFile.load(self, mKslFile, keys);
                    auOneToken = datas.get("KEY_ASTPROXY_AUONE_TOKEN_SET");
                    mAliasAuId = datas.get("KEY_ALIAS_AU_ONE_ID");
                    // トークン本体はログに出さない
                    KLog.debug(TAG_PH11K, "[KSL]au one token:", TextUtils.isEmpty(auOneToken) ? "" : "****");
                    String auId = datas.get("KEY_SYSTEM_AU_ONE_ID");
                    // An empty or missing system ID leaves whatever DataManager already holds.
                    if (!TextUtils.isEmpty(auId)) {
                        DataManager dataManager = DataManager.getInstance();
                        dataManager.setAuOneId(auId);
                    }
                } catch (IOException e) {
                    // On an IOException auOneToken stays null, so the flow goes on to the
                    // ID/password screen.
                    e.printStackTrace();
                }

                // A missing or empty token skips authentication and asks for an ID and password;
                // any other token is sent for authentication.
                if (!TextUtils.isEmpty(auOneToken)) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_AUTH_TOKEN, auOneToken));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_IDPW, auOneToken));
                }
                return null;
            }
        }.execute();
    }

    private void requestAuthToken(String auOneToken) {
        KLog.debug(TAG_PH11K, "AuthToken");

        LogicParameter request = new LogicParameter();
        // The token travels in the request under the x-auone-token key.
        request.put("x-auone-token", auOneToken);

        LogicCallback callback = new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
                if (AstActivity.this.isFinishing()) {
                    return;
                }
                AuthData data = (AuthData) param.get("auth_data");
                SimpleResponse response = (SimpleResponse) param.get("market_auth_resp");
                mHandler.sendMessage(getNextMessage(data, response));
            }

            @Override
            public void taskCancelCallback(LogicType type, LogicParameter param) {
                if (AstActivity.this.isFinishing()) {
                    return;
                }
                // The cancel path reads the same two entries and makes the same decision as the
                // success path; with no auth_data it ends on the error screen with -1.
                AuthData data = (AuthData) param.get("auth_data");
                SimpleResponse response = (SimpleResponse) param.get("market_auth_resp");
                mHandler.sendMessage(getNextMessage(data, response));
            }
        };

        mLogicManager.setQueue(LogicType.AUTH_TOKEN, callback, request);
        mLogicManager.startQueue();
    }

    private Message getNextMessage(AuthData authData, SimpleResponse response) {
        if (authData == null) {
            // Without auth data there is no result code, so -1 is shown.
            return mHandler.obtainMessage(MSG_SHOW_OTHER_ERROR, -1);
        }

        CocoaResult result;
        try {
            // valueOf throws when cocoaCode names no CocoaResult constant, and that case goes to
            // the error screen with the server's resultCode.
            result = CocoaResult.valueOf(authData.cocoaCode);
        } catch (Exception e) {
            return mHandler.obtainMessage(MSG_SHOW_OTHER_ERROR, authData.resultCode);
        }
        AuthTokenResultHandler handler = new AuthTokenResultHandler();
        // getId reduces the pair of result code and CocoaResult to one of the handler's CODE_
        // constants, which the switch below maps to the next step.
        int retVal = handler.getId(authData.resultCode, result);

        switch (retVal) {
        // Success leaves the switch and goes on to saving.
        case AuthTokenResultHandler.CODE_0_HNY01000:
            break;

        case AuthTokenResultHandler.CODE_533_HNY14004:
        case AuthTokenResultHandler.CODE_533_HNY14005:
        case AuthTokenResultHandler.CODE_588_HNY14003:
        case AuthTokenResultHandler.CODE_590_HNY01000:
            // These four codes ask again for credentials: only the password when an alias is
            // known, otherwise ID and password.
            String aliasAuId = authData.aliasAuId;
            if (TextUtils.isEmpty(aliasAuId)) {
                return mHandler.obtainMessage(MSG_SHOW_IDPW);
            } else {
                return mHandler.obtainMessage(MSG_SHOW_PW, aliasAuId);
            }

        case AuthTokenResultHandler.CODE_534_HNY14006:
            return mHandler.obtainMessage(MSG_SHOW_PW_ERROR, authData.resultCode);

        case AuthTokenResultHandler.CODE_588_HNY14007:
            return mHandler.obtainMessage(MSG_SHOW_IDPW);

        case AuthTokenResultHandler.CODE_567_HNY01000:
            // 削除に失敗しても保存処理へ進む
            try {
                // For this code the stored market auth is deleted first, and the flow then saves
                // like a success.
                LoginUtils.deleteMarketAuth(getApplicationContext());
            } catch (IOException e) {
            }
            break;

        default:
            // Any other code ends on the error screen with the server's result code.
            return mHandler.obtainMessage(MSG_SHOW_OTHER_ERROR, authData.resultCode);
        }

        // 認証情報本体はログに出さない
        KLog.debug(TAG_PH11K, "au id:", authData.systemAuId);
        KLog.debug(TAG_PH11K, "market auth:", authData.marketAuth == null ? "" : "****");
        KLog.debug(TAG_PH11K, "au one token:", authData.token == null ? "" : "****");
        // Only success and the delete-then-save case reach this point.
        return mHandler.obtainMessage(MSG_SAVE_TOKEN, authData);
    }

    private void startSaveToken(final AuthData authData) {
        new MarketAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    KLog.debug(TAG_PH11K, "データ保存");
                    // A null authData keeps the alias read during loading.
                    if (authData != null) {
                        mAliasAuId = authData.aliasAuId;
                    }
                    LoginUtils.saveAuthData(getApplicationContext(), mAliasAuId, authData);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed save sends the user to the ID/password screen instead of the
                    // already-set screen.
                    mHandler.sendEmptyMessage(MSG_SHOW_IDPW);
                    return null;
                }
                // The already-set screen receives the alias, which may be null.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_ALREADY_SET, mAliasAuId));
                return null;
            }
        }.execute();
    }

    private void showDialogUpdate(boolean isMustUpdate, final String version, final String url, final String dt) {
        KLog.debug(TAG_PH11K, "アップデート確認ダイアログ表示");
        DialogUpdate dialog = new DialogUpdate(this, isMustUpdate, version);
        dialog.show(new Dialog.Callback() {
            @Override
            public void onCloseDialog(int resultCode, Map<String, Object> resultInfo) {
                // Result 0 opens the update screen and closes this one, 1 carries on with token
                // loading without updating, and any other result just closes.
                switch (resultCode) {
                case 0:
                    showUpdateActivity(url, version, dt);
                    finish();
                    break;
                case 1:
                    mHandler.sendEmptyMessage(MSG_LOAD_TOKEN);
                    break;
                default:
                    finish();
                    break;
                }
            }
        });
    }

    private void showUpdateActivity(String url, String bkPlace, String dt) {
        KLog.debug(TAG_PH11K, "アップデート画面表示");
        // The version string is passed in the bkPlace position of createIntent.
        Intent i = ActivitySelfVersionUp.createIntent(getApplicationContext(), url, bkPlace, dt);
        startActivity(i);
    }
}
