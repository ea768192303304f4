/*
 * Handles one request for a personalized list of video contents. It reads keywords and an
 * unlimited flag from the incoming intent, runs a chain of checks, fetches the list through the
 * logic queue, and sends back the outcome. Control moves from start, through an optional version
 * check, checkParam, checkDataSaver and checkAuth, to getList. Each step either calls the next one
 * or ends the run with sendError, and several steps continue from asynchronous callbacks. Every
 * outcome, success or error, goes out under the same action with a state code, and success also
 * adds parallel per-item arrays.
 */
package com.lanretix.market.auinitialsetting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.activity.ActivityDataSaverEnable;
import com.lanretix.market.data.VideoContents;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Each instance works on the intent in mIntent, inherited from the base class, and keeps the
 * parsed parameters in fields. The later steps run inside callbacks after start has returned, so
 * they read those fields instead of the intent.
 */
public class PersonalizedVideoPassContentsListManager extends PersonalizedManagerBase {

    private static final String TAG = "PersonalizedVideoPassContentsListManager";

    /**
     * Action for every result this manager sends, including errors routed through sendError, so a
     * receiver tells success from failure only by the state code.
     */
    private static final String INTENT_ACTION = "com.lanretix.market.auinitialsetting.personalizedvideopasscontentslist.result";

    /**
     * Key for the int state code, which createResult and createErrorResult both write, so every
     * result bundle carries it.
     */
    private static final String MARKET_GET_PERSONALIZED_VIDEO_PASS_CONTENTS_LIST_STATE = "MARKET_GET_PERSONALIZED_VIDEOPASS_STATE";
    /**
     * Extra keys read from the incoming intent in start; the unlimited flag must be stored as a
     * Boolean extra or getBooleanObj treats it as absent.
     */
    private static final String KEY_KEYWORD = "KEY_KEYWORD";
    private static final String KEY_UNLIMITED_FLG = "KEY_UNLIMITED_FLG";

    /**
     * Both stay null until start fills them; getList reads them later from a callback.
     */
    private String[] mKeyword = null;
    private Boolean mUnlimitedFlg = null;

    /**
     * Result bundle keys; each maps to an array with one slot per content item, all built in
     * createResult.
     */
    private static final String VIDEOPASS_TITLE = "VIDEOPASS_TITLE";
    private static final String VIDEOPASS_CAST_STAFF1 = "VIDEOPASS_CAST_STAFF1";
    private static final String VIDEOPASS_CAST_STAFF2 = "VIDEOPASS_CAST_STAFF2";
    private static final String VIDEOPASS_CAST_STAFF3 = "VIDEOPASS_CAST_STAFF3";
    private static final String VIDEOPASS_CAST_STAFF4 = "VIDEOPASS_CAST_STAFF4";
    private static final String VIDEOPASS_CAST_STAFF5 = "VIDEOPASS_CAST_STAFF5";
    private static final String VIDEOPASS_SYNOPSIS = "VIDEOPASS_SYNOPSIS";
    private static final String VIDEOPASS_GENRE1 = "VIDEOPASS_GENRE1";
    private static final String VIDEOPASS_GENRE2 = "VIDEOPASS_GENRE2";
    private static final String VIDEOPASS_GENRE3 = "VIDEOPASS_GENRE3";
    private static final String VIDEOPASS_GENRE4 = "VIDEOPASS_GENRE4";
    private static final String VIDEOPASS_GENRE5 = "VIDEOPASS_GENRE5";
    private static final String VIDEOPASS_CATEGORY = "VIDEOPASS_CATEGORY";
    private static final String VIDEOPASS_AGE_RESTRICTION = "VIDEOPASS_AGE_RESTRICTION";
    // 詳細情報
    private static final String VIDEOPASS_VIDEOPASS_ID = "VIDEOPASS_VIDEOPASS_ID";
    private static final String VIDEOPASS_THUMBNAIL_URL = "VIDEOPASS_THUMBNAIL_URL";
    private static final String VIDEOPASS_SEARCH_FLG = "VIDEOPASS_SEARCH_FLG";
    private static final String VIDEOPASS_START_DATE = "VIDEOPASS_START_DATE";
    private static final String VIDEOPASS_END_DATE = "VIDEOPASS_END_DATE";


    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public PersonalizedVideoPassContentsListManager(Context context) {
        super(context);
    }

    /**
     * パーソナライズVideoPassコンテンツ情報一覧取得処理を開始します。
     */
    @Override
    public void start() {
        KLog.d(TAG, "start()");

        // Without an intent there are no parameters to read, so the run ends at once.
        if (mIntent == null) {
            sendError(Result.ERROR_UNKNOWN);
            return;
        }

        // The keyword array passes through clearingKeyWord before it is validated, so checkParam
        // and getList only ever see the result of that call.
        mKeyword = clearingKeyWord(mIntent.getStringArrayExtra(KEY_KEYWORD));
        mUnlimitedFlg = getBooleanObj(mIntent);

        KLog.d(TAG, "KEYWORD:"+ Arrays.toString(mKeyword));
        KLog.d(TAG, "UNLIMITED_FLG:"+mUnlimitedFlg);

        // パーミッションチェック
        if (!checkPermissionGranted()) {
            sendError(Result.ERROR_PERMISSION);
            return;
        }

        try {
            // When both local checks pass, the remote version check is skipped and the run goes
            // straight to checkParam. Otherwise checkVersion continues the run from its own
            // callback, so start must return here rather than fall through.
            if (checkKslFile() && checkCpKeyAndCpSecret(mContext)) {
                // 何もしない
            } else {
                checkVersion();
                return;
            }
        } catch (IOException e) {
            // An IOException from the local checks ends the run with ERROR_UNKNOWN and no version
            // check is attempted.
            sendError(Result.ERROR_UNKNOWN);
            return;
        }
        checkParam();
    }

    /**
     * Maps the version check result to the next step: SUCCESS resumes at checkParam, and every
     * other value ends the run with an error code.
     */
    private void checkVersion() {

        requestCheckVersion(new CheckVersionCallback() {
            @Override
            public void onPostCheckVersion(AuInitialSettingResult result, LogicParameter logicParameter) {
                switch (result) {
                    case SUCCESS:
                        // 認証成功。次の処理へ
                        checkParam();
                        break;
                    case ERROR_VERSION:
                    case ERROR_SERVER:
                        // アプリ検証エラー/サーバーエラー時
                        sendError(Result.ERROR_SERVER);
                        break;
                    case ERROR_NETWORK:
                        // ネットワークエラー
                        sendError(Result.ERROR_NETWORK);
                        break;
                    default:
                        // その他の異常系
                        sendError(Result.ERROR_UNKNOWN);
                        break;
                }
            }
        });
    }

    private void checkParam() {

        /* パラメータチェック */
        // keywordのチェック
        // パラメータなし OK 全件取得
        if (!validateKeyWord(mKeyword)) {
            sendError(Result.ERROR_PARAM);
            return;
        }

        // unlimitedのチェック
        if (mUnlimitedFlg == null) {
            sendError(Result.ERROR_PARAM);
            return;
        }

        // チェック完了
        checkDataSaver();
    }

    /**
     * Intentの中のBooleanObjectを返します
     *
     * @param intent Intent
     * @return 指定のキーに対応したBooleanObject、キーBooleanObjectが存在しない場合はnullを返す
     */
    protected Boolean getBooleanObj(Intent intent) {

        if (intent == null) {
            return null;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }

        Object value = extras.get(KEY_UNLIMITED_FLG);
        if (value == null) {
            return null;
        }

        if (value instanceof Boolean) {
            return (Boolean) value;
        } else {
            return null;
        }
    }

    /**
     * データセーバ（Wi-Fi以外のデータ通信の制限）による認証エラー状態チェック
     */
    private void checkDataSaver() {

        // The fetch is held back only when data saver is on and Wi-Fi is not connected; in every
        // other case the run goes on to checkAuth.
        if (DataSaverUtil.isUsingDataSaverNotUsingWiFi(mContext.getApplicationContext())) {
            // データ通信の制限が有効になっている。Wi-Fi接続中は除く
            datasaverEnable();
            return;
        }
        checkAuth();
    }

    /**
     * データセーバの状態により分岐
     */
    private void datasaverEnable() {

        // On Android 10 (Q) and later, the error is sent first and then the user is notified, with
        // no dialog and no receiver. Earlier versions show a dialog and send the error only after
        // it closes.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            sendError(Result.ERROR_NETWORK);
            DataSaverUtil.notifyDataSaverEnable(mContext);
            return;
        }

        // ブロードキャストレシーバーセット
        setDatasaverEnableBroadcastReceiver();
        // データセーバーアクティビティー遷移
        Intent intent = ActivityDataSaverEnable.createIntent(
                mContext.getApplicationContext(), true,
                "DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_VIDEO_PASS_CONTENTS_LIST", mPackageName, mClassName);
        mContext.startActivity(intent);
    }

    /**
     * Kept in a field so the dialog callback can unregister the same instance it registered.
     */
    private DataSaverEnableDialogFinishReceiver mDatasaverReceiver = null;

    /**
     * データセーバ有効モーダルの終了を検知するインテントフィルターの生成
     */
    private void setDatasaverEnableBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter("DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_VIDEO_PASS_CONTENTS_LIST");

        mDatasaverReceiver = new DataSaverEnableDialogFinishReceiver();
        mDatasaverReceiver.setCallback(mDataSaverDialogCallback);

        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(mDatasaverReceiver, intentFilter);
    }

    private DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback mDataSaverDialogCallback = new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {
        @Override
        public void onResult(HashMap param) {
            sendError(Result.ERROR_NETWORK);
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(mDatasaverReceiver);
        }
    };

    private void checkAuth() {
        KLog.d(TAG, "checkAuth()");

        AuthChecker authChecker = new AuthChecker();
        authChecker.isAuthorized(mContext.getApplicationContext(), mMarketAuthManager, new AuthChecker.AuthResultCallback() {
            @Override
            public void onResult(boolean isAuth, int resultCode) {
                getList();
            }
        });
    }

    private void getList() {
        KLog.d(TAG, "getList()");

        LogicParameter logicParameter = new LogicParameter();
        logicParameter.isSilentMode = true;

        // An empty keyword array is left out of the request, exactly as null is.
        if (mKeyword != null && mKeyword.length != 0) {
            logicParameter.put("keyword", mKeyword);
        }
        // checkParam has already rejected null, so this branch always runs and sends "1" or "0".
        if (mUnlimitedFlg != null) {
            logicParameter.put("unlimited_flg", conversionUnlimitedFlg(mUnlimitedFlg));
        }

        // The callback is queued with its parameters first, and startQueue then runs the queue;
        // without startQueue no callback would fire.
        mLogicManager.setQueue(LogicType.GET_VIDEO_CONTENTS, new LogicCallback() {
            @Override
            public void taskEndCallback(LogicType logicType, LogicParameter logicParam) throws AppException {
                // A null parameter on normal completion is reported as a server error.
                if (logicParam == null) {
                    sendError(Result.ERROR_SERVER);
                    return;
                }

                // 正常終了
                ArrayList<VideoContents> videoContentsList = (ArrayList<VideoContents>) logicParam.get("KEY_VIDEO_CONTENTS");

                Bundle bundle = createResult(videoContentsList);
                sendResult(INTENT_ACTION, bundle);
            }

            @Override
            public void taskCancelCallback(LogicType logicType, LogicParameter logicParam) {

                // The continuable-exception check runs first, so a continuable failure gives
                // ERROR_NETWORK even when the result code is 530. Only a non-continuable 530 maps
                // to ERROR_VERSIONUP, and any other code maps to ERROR_SERVER.
                Boolean isContinuableException = (Boolean) logicParam.get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
                if (isContinuableException != null && isContinuableException) {
                    sendError(Result.ERROR_NETWORK);
                } else if (logicParam.getResultCode() != 530) {
                    sendError(Result.ERROR_SERVER);
                } else {
                    // バージョンアップが必要
                    sendError(Result.ERROR_VERSIONUP);
                }
            }
        }, logicParameter);
        mLogicManager.startQueue();
    }

    /**
     * Turns the list into parallel arrays indexed by position. For a list of 3 items every array
     * has length 3, and index 1 of each array describes the second item.
     */
    private Bundle createResult(ArrayList<VideoContents> list) {
        int dataNum = list.size();
        String[] title = new String[dataNum];
        String[] cast_staff1 = new String[dataNum];
        String[] cast_staff2 = new String[dataNum];
        String[] cast_staff3 = new String[dataNum];
        String[] cast_staff4 = new String[dataNum];
        String[] cast_staff5 = new String[dataNum];
        String[] synopsis = new String[dataNum];
        String[] genre1 = new String[dataNum];
        String[] genre2 = new String[dataNum];
        String[] genre3 = new String[dataNum];
        String[] genre4 = new String[dataNum];
        String[] genre5 = new String[dataNum];
        int[] category = new int[dataNum];
        String[] age_restriction = new String[dataNum];
        String[] videoPass_id = new String[dataNum];
        String[] thumbnail_url = new String[dataNum];
        int[] searchFlg = new int[dataNum];
        String[] start_date = new String[dataNum];
        String[] end_date = new String[dataNum];
        // One pass fills slot i of every array from item i, which keeps all arrays aligned.
        for(int i = 0; i < dataNum; i++) {
            VideoContents content = list.get(i);
            title[i] = content.getTitle();
            cast_staff1[i] = content.getCast_staff1();
            cast_staff2[i] = content.getCast_staff2();
            cast_staff3[i] = content.getCast_staff3();
            cast_staff4[i] = content.getCast_staff4();
            cast_staff5[i] = content.getCast_staff5();
            synopsis[i] = content.getSynopsis();
            genre1[i] = content.getGenre1();
            genre2[i] = content.getGenre2();
            genre3[i] = content.getGenre3();
            genre4[i] = content.getGenre4();
            genre5[i] = content.getGenre5();
            category[i] = content.getCategory();
            age_restriction[i] = content.getAge_restriction();
            videoPass_id[i] = content.getVideopass_id();
            thumbnail_url[i] = content.getThumbnail_url();
            searchFlg[i] = content.getSearchFlg();
            start_date[i] = content.getStart_date();
            end_date[i] = content.getEnd_date();
        }

        Bundle bundle = new Bundle();

        // The success state goes under the same key that error results use.
        bundle.putInt(MARKET_GET_PERSONALIZED_VIDEO_PASS_CONTENTS_LIST_STATE, Result.SUCCESS.getResult());
        bundle.putStringArray(VIDEOPASS_TITLE, getResponseArrayValue(title));
        bundle.putStringArray(VIDEOPASS_CAST_STAFF1, getResponseArrayValue(cast_staff1));
        bundle.putStringArray(VIDEOPASS_CAST_STAFF2, getResponseArrayValue(cast_staff2));
        bundle.putStringArray(VIDEOPASS_CAST_STAFF3, getResponseArrayValue(cast_staff3));
        bundle.putStringArray(VIDEOPASS_CAST_STAFF4, getResponseArrayValue(cast_staff4));
        bundle.putStringArray(VIDEOPASS_CAST_STAFF5, getResponseArrayValue(cast_staff5));
        bundle.putStringArray(VIDEOPASS_SYNOPSIS, getResponseArrayValue(synopsis));
        bundle.putStringArray(VIDEOPASS_GENRE1, getResponseArrayValue(genre1));
        bundle.putStringArray(VIDEOPASS_GENRE2, getResponseArrayValue(genre2));
        bundle.putStringArray(VIDEOPASS_GENRE3, getResponseArrayValue(genre3));
        bundle.putStringArray(VIDEOPASS_GENRE4, getResponseArrayValue(genre4));
        bundle.putStringArray(VIDEOPASS_GENRE5, getResponseArrayValue(genre5));
        // The category and search-flag int arrays go in as they are; only the string arrays pass
        // through getResponseArrayValue.
        bundle.putIntArray(VIDEOPASS_CATEGORY, category);
        bundle.putStringArray(VIDEOPASS_AGE_RESTRICTION, getResponseArrayValue(age_restriction));
        bundle.putStringArray(VIDEOPASS_VIDEOPASS_ID, getResponseArrayValue(videoPass_id));
        bundle.putStringArray(VIDEOPASS_THUMBNAIL_URL, getResponseArrayValue(thumbnail_url));
        bundle.putIntArray(VIDEOPASS_SEARCH_FLG, searchFlg);
        bundle.putStringArray(VIDEOPASS_START_DATE, getResponseArrayValue(start_date));
        bundle.putStringArray(VIDEOPASS_END_DATE, getResponseArrayValue(end_date));

        return bundle;
    }

    /**
     * An error bundle holds only the state code, with no data arrays.
     */
    private Bundle createErrorResult(Result result) {
        Bundle bundle = new Bundle();
        bundle.putInt(MARKET_GET_PERSONALIZED_VIDEO_PASS_CONTENTS_LIST_STATE, result.getResult());

        return bundle;
    }

    @Override
    protected void sendError(Result result) {
        sendResult(INTENT_ACTION, createErrorResult(result));
    }

    // キーワードは10件まで、各キーワードの長さをチェックする
    private boolean validateKeyWord(String[] keyword) {
        // No keywords counts as valid and means no keyword filter is applied in getList.
        if(keyword == null || keyword.length == 0) {
            return true;
        }

        // The count limit is checked before any length check, so 11 keywords fail even if each one
        // is short. The loop stops at the first keyword that checkLength rejects.
        if (keyword.length > 10) return false;
        for(String str: keyword) {
            boolean result = checkLength(str);
            if(!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * Encodes the flag as the string the request expects: true gives "1" and false gives "0".
     */
    private String conversionUnlimitedFlg(boolean flg){
        if(flg){
            return "1";
        }else{
            return "0";
        }
    }
}
