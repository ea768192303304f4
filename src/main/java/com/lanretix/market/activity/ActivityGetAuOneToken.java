/*
 * Obtains an auOne token for a caller and returns a result code, on the success and server-error
 * paths with a Bundle holding the token under KEY_AUONE_TOKEN. With the add-account extra it first
 * shows the auOne ID setup confirmation, whose finish and cancel choices end with -40 and -4;
 * otherwise it asks AuOneTokenAccessWrapper for the token directly. After a token arrives, market
 * authentication is redone when no protected data exists, no market auth is held, or DataManager
 * reports the token changed, and server errors from that step are translated by getAlmlErrorCode.
 * Fetch or check failures, and an activity already finishing, end with -99.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.SelfPermissionChecker;

/**
 * auOneトークン取得Activity
 */
public class ActivityGetAuOneToken extends ActivityResponseToServiceBase {

    /** 結果BundleのauOneトークンのキー */
    public static final String KEY_AUONE_TOKEN = "auoneToken";
    /** auOneIDを追加するかのフラグ */
    public static final String KEY_ADD_ACCOUNT = "addAcount";

    /** auOneID設定確認ダイアログからのコールバック */
    private DialogCallback mAstCallback = new DialogCallback() {
        @Override
        public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
            // Only the finish and cancel urges end the activity with a result; any other urge is
            // ignored and the activity keeps waiting.
            switch (urge) {
            case DIALOG_URGE_FINISH:
                sendResult(-40);
                break;
            case DIALOG_URGE_CANCEL:
                sendResult(-4);
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        super.onCreateSafety(savedInstanceState);

        Intent intent = getIntent();

        // The extra defaults to false, so intents from createIntent go straight to the token
        // request and only createIntentForAddAccount intents show the confirmation dialog first.
        if (intent.getBooleanExtra(KEY_ADD_ACCOUNT, false)) {
            showSetAuoneIdConfirmDialog(mAstCallback, null, null, true, true);
        } else {
            getAuoneToken();
        }
    }

    /**
     * Requests the token only when an auOne token authenticator is present; when
     * hasAuOneTokenAuthenticator returns false no request is made and no result is sent from here.
     * Any exception thrown while starting the request ends with -99.
     */
    private void getAuoneToken() {
        try {
            if (AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(this)) {
                AuOneTokenAccessWrapper.getAuOneToken(this, new AuOneTokenAccessWrapper.AuOneTokenCallback() {
                    @Override
                    public void onSuccess(final String auoneToken) {
                        // The callback can arrive after the activity began finishing, in which
                        // case the token is dropped and -99 is returned instead.
                        if (isFinishing()) {
                            sendResult(-99);
                            return;
                        }

                        try {
                            boolean hasProtectedData = ProtectedDataManager.getInstance()
                                    .hasProtectedData(ActivityGetAuOneToken.this);
                            // Device info is reloaded only when protected data exists, before the
                            // market auth check below.
                            if (hasProtectedData) {
                                deviceInfoWrapper.loadDeviceInfo();
                            }

                            DataManager dm = DataManager.getInstance();
                            // Re-authentication runs if any of three holds: no protected data, no
                            // market auth, or a changed token; only when all three are false is
                            // the token returned at once with 0.
                            if (!hasProtectedData || !marketAuthManager.hasMarketAuth()
                                    || dm.isChangedAuOneToken(getApplicationContext())) {
                                MarketAuthManager.MarketAuthListener authListener = new MarketAuthManager.MarketAuthListener() {
                                    @Override
                                    public void onSuccess() {
                                        Bundle res = new Bundle();
                                        res.putString(KEY_AUONE_TOKEN, auoneToken);
                                        sendResult(0, res);
                                    }

                                    @Override
                                    public void onError(LogicType type, int resultCode, LogicParameter param) {
                                        Bundle res = new Bundle();
                                        res.putString(KEY_AUONE_TOKEN, auoneToken);
                                        // Server result codes become caller codes here, e.g. 578
                                        // gives -4; the token is still returned alongside the
                                        // error code.
                                        int almlErrorCode = getAlmlErrorCode(resultCode);
                                        sendResult(almlErrorCode, res);
                                    }
                                };
                                resetMarketAuth(ActivityGetAuOneToken.this, authListener, true, true);
                            } else {
                                Bundle res = new Bundle();
                                res.putString(KEY_AUONE_TOKEN, auoneToken);
                                sendResult(0, res);
                            }
                        } catch (CriticalException e) {
                            sendResult(-99);
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        if (isFinishing()) {
                            sendResult(-99);
                            return;
                        }

                        // Wrapper codes 1 and 3 both end with -99, code 2 falls back to the auOne
                        // ID setup confirmation, and code 6 shows the permission-not-granted
                        // dialog; any other code sends nothing.
                        switch (errorCode) {
                        case 1:
                            sendResult(-99);
                            break;
                        case 3:
                            sendResult(-99);
                            break;
                        case 2:
                            showSetAuoneIdConfirmDialog(mAstCallback, null, null, true, true);
                            break;
                        case 6:
                            new SelfPermissionChecker(
                                    new SelfPermissionChecker.CheckCallback() {
                                        @Override
                                        public void onResult(boolean granted) {
                                            // The result is -99 whether or not the permission was
                                            // granted.
                                            sendResult(-99);
                                        }
                                    }
                            ).showPermissionNotGrantDialogApi(ActivityGetAuOneToken.this);
                            break;
                        default:
                            break;
                        }
                    }
                },
                        DataAccessor.getCpKey(this), DataAccessor.getCpSecret(this),
                        false,
                        false);
            }
        } catch (Exception e) {
            sendResult(-99);
        }
    }

    /**
     * Intentを作成する。
     * @return Intent
     */
    public static Intent createIntent(Context parent, String cpId, String cpKey) {
        Intent intent = new Intent(parent, ActivityGetAuOneToken.class);
        // NO_HISTORY keeps the activity out of the back stack once left, and NEW_TASK lets it be
        // started from a non-activity Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Intentを作成する。(auOneIDを追加する)
     * @return Intent
     */
    public static Intent createIntentForAddAccount(Context parent, String cpId, String cpKey) {
        Intent intent = new Intent(parent, ActivityGetAuOneToken.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_ADD_ACCOUNT, true);
        return intent;
    }

    /**
     * ALML側のエラーコードに変換する
     * @param svrResultCode サーバからのエラーコード
     * @return ALML側のエラーコード
     */
    public static int getAlmlErrorCode(int svrResultCode) {
        int res;

        // Maps server codes by group: 0, 4 and 902 give -99; 533, 567, 578 and 579 give -4; 599
        // gives -3; 3 and 990 give -1; 534 gives -9; 589 passes through unchanged; anything else,
        // such as 500, gives -2.
        switch (svrResultCode) {
        case 0:
        case 4:
        case 902:
            res = -99;
            break;
        case 533:
        case 567:
        case 578:
        case 579:
            res = -4;
            break;
        case 589:
            // そのまま返す
            res = svrResultCode;
            break;
        case 599:
            res = -3;
            break;
        case 3:
        case 990:
            res = -1;
            break;
        case 534:
            res = -9;
            break;
        default:
            res = -2;
            break;
        }

        return res;
    }
}
