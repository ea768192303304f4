/*
 * Obtains an AuOne token pair for a content provider identified by cpId and cpKey and returns it
 * through IAppAuthorizeServiceCallback. Tokens and the alias AuOne ID they belong to are cached in
 * KSLUtil under keys ending in cpId_cpKey. A cached pair is returned at once only when all three
 * values exist and the alias matches the device's current one; otherwise the cache is cleared and
 * checkVersion is called. executeFunction and onAuthorizeSuccess both lead to the private
 * getAuOneToken, which checks market authentication and starts the GET_AUONE_TOKEN logic, whose
 * callback sends results through handleResultCode.
 */
package com.lanretix.market.alml.service;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.activity.ActivityAuthorizeError;
import com.lanretix.market.data.CpAppAccessManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.KSLUtil;

import java.io.IOException;
import java.util.Map;

/**
 * AuOne トークン取得クラス
 */
public class GetAuOneToken extends AuthorizeBase {

    /**
     * Set at the start of each public getAuOneToken call and read later for cache keys and request
     * parameters, so overlapping requests on one instance share them.
     */
    private String cpId = null;
    private String cpKey = null;

    protected GetAuOneToken(Context context, LogicManager logicManager, MarketAuthManager marketAuthManager,
            CpAppAccessManager accessManager, DeviceInfoWrapper deviceInfoWrapper) {
        super(context, logicManager, marketAuthManager, accessManager, deviceInfoWrapper);
    }

    /**
     * AuOneトークン取得
     *
     * @param cpId cpId
     * @param cpKey cpKey
     * @param callback コールバック
     * @param refresh キャッシュを使わずに取得し直すか否か(true:取得し直す)
     */

    public void getAuOneToken(String cpId, String cpKey,
            IAppAuthorizeServiceCallback callback, boolean refresh) {
        this.cpId = cpId;
        this.cpKey = cpKey;
        // 初期化
        initinalize(callback, cpId + "_" + cpKey);
		// コールバック登録
		if (null != callback) {
			mCallbackList.register(callback, cpId + "_" + cpKey);
		}

        // Cache keys end in cpId + "_" + cpKey; for cpId "a" and cpKey "b" the token key is
        // KEY_AUONE_TOKEN_a_b.
        KSLUtil ksf = new KSLUtil(getContext());

        // 認証済み確認
     	if (refresh) {
     	    // キャッシュクリア
     	    clearCache(ksf);
     	} else {
     	    // キャッシュ取得
     	    try {
         		String authorization = ksf.readToKsfHashMapSimple
                    ("KEY_AUONE_TOKEN_" + cpId + "_" + cpKey);
         		String secretAuthorization = ksf.readToKsfHashMapSimple
                        ("KEY_AUONE_SECRET_TOKEN_" + cpId + "_" + cpKey);
                String aliasId = ksf.readToKsfHashMapSimple
                        ("KEY_ALIAS_AUONE_ID_" + cpId + "_" + cpKey);

						// 認証済みだった場合
                if (!TextUtils.isEmpty(authorization)
						        && !TextUtils.isEmpty(secretAuthorization)
						        && !TextUtils.isEmpty(aliasId)) {

							// 現在のAuOneIDを取得
							ProtectedDataManager protectedDataManager = ProtectedDataManager
									.getInstance();
							String curAliasId = protectedDataManager
									.getCurrentAliasAuOneId(getContext());
							// 認証済み情報のAuOneIDと現在のAuOneIDが同じ物だった場合だけ、キャッシュの中身を返す。
                    if (aliasId.equals(curAliasId)) {

                        // Returns 0 with the cached tokens and skips checkVersion entirely.
                        sendResult(0, authorization, secretAuthorization, null);
        				return;
                    } else {
        					// AuOneIDが違う物なら、キャッシュをクリアする。
                        clearCache(ksf);
                    }
                }
            } catch (OutOfMemoryError e) {
                // 何もしない
            } catch (IOException e) {
                // 何もしない
            }
     	}
        // バージョンチェック
        checkVersion(null);
    }

    /**
     * キャッシュクリア
     */
    private void clearCache(KSLUtil ksf) {
        // Each delete removes one of the three keys; an IOException silently skips the deletes
        // after it.
        try {
            ksf.delete("KEY_AUONE_TOKEN_" + cpId + "_" + cpKey);
            ksf.delete("KEY_AUONE_SECRET_TOKEN_" + cpId + "_"  + cpKey);
            ksf.delete("KEY_ALIAS_AUONE_ID_" + cpId + "_"  + cpKey);
        } catch (IOException e) {
            // 何もしない
        }
    }

    /**
     * マーケット認証済みならAuOneトークンを取得し、未認証なら再認証します。
     */
    private void getAuOneToken() {
        // OAuth認証:ProtectedDataManager読み込み.
        ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
        try {
            protectedDataManager.loadProtectedData(getContext());
        } catch (CriticalException exc) {
        }
        // 未登録の場合
        String oauthAuoneId = protectedDataManager.getAuOneId();
        // This is the same gate as in receipt confirmation: with no AuOne ID or no market auth,
        // reloadMarketAuth runs, and onAuthorizeSuccess comes back here.
        if (oauthAuoneId == null || !getMarketAuthManager().hasMarketAuth()) {
            reloadMarketAuth(getPackageName());
            return;
        }

        // テレグラムからのAuOneToken取得
        LogicParameter param = new LogicParameter();
        param.isSilentMode = true; // サイレントモード
        // シークレットIDとキーの登録
        param.put("PARAM_CPSECRET", cpKey);
        param.put("PARAM_CPKEY", cpId);

        // The GET_AUONE_TOKEN logic is started through interruptStart, with results going to
        // mGetAuOneTokenCallback.
        getLogicManager().interruptStart( LogicType.GET_AUONE_TOKEN, mGetAuOneTokenCallback, param);

    }

    @Override
    protected void executeFunction() {
        getAuOneToken();
    }

    @Override
    protected void onAuthorizeSuccess() {
        getAuOneToken();

    }

    /** AuOneトークン取得のコールバック */
    private LogicCallback mGetAuOneTokenCallback = new LogicCallback() {

        @Override
        public void taskEndCallback(LogicType using, LogicParameter param) throws AppException {
            // テレグラム正常応答
            String authtoken = (String) param.get("token");
            String secretAuthToken = (String) param.get("secret_token");
            // A normal response goes through handleResultCode with 0, which returns the token and
            // the secret token.
            handleResultCode(0, authtoken, secretAuthToken, null);

        }

        @Override
        public void taskCancelCallback(LogicType using, LogicParameter param) {
            // テレグラム異常応答
            int resultCode = param.getResultCode();
            // A cancel with no result code counts as 504, which the default branch of
            // handleResultCode turns into -2.
            if (resultCode == 0) {
                // ネットワークエラーの場合
                resultCode = 504;
            }
            handleResultCode(resultCode, null, null, null);
        }

    };

    /**
     * エラー結果返信
     * @param resultCode 結果コード
     */
    @Override
    protected void onCallbackRequestByError(int resultCode) {
        sendResult(resultCode, null, null, null);

    }

    /**
     * 結果返信
     * @param resultCode 結果コード
     * @param authtoken AuOneToken
     * @param secretAuthToken シークレットAuOneToken
     * @param resultInfo 結果情報
     */
    private void sendResult(final int resultCode, final String authtoken, final String secretAuthToken,
            final Map<Object, Object> resultInfo) {
        sendResult(new AuthResultCallback() {
            @Override
            public void onSendResult(IAppAuthorizeServiceCallback callback) throws RemoteException {
                // For -3 the maintenance dialog is shown before the result callback runs.
                if (resultCode == -3) {
                    // システム異常のときはメンテナンスダイアログを表示する
                    showMaintenanceDialog();
                }
                callback.onGetAuOneTokenResult(resultCode, authtoken, secretAuthToken, resultInfo);
            }
        });

    }

    private void handleResultCode(int resultCode, String authtoken, String secretAuthToken, Map<Object, Object> resultInfo) {
        // The mapping is: 404 gives -41; 533, 535 and 567 re-run market auth; 534 opens the
        // captcha error screen; 599 gives -3 with the maintenance dialog. Negative codes pass
        // through, and other positive codes become -2; for example, 504 returns -2.
        switch (resultCode) {
        case 0:// 成功
            sendResult(0, authtoken, secretAuthToken, null);
            break;
        case 404:
            sendResult(-41, null, null, null);
            break;
        case 533: // 認証失敗
        case 535:
        case 567:
            reloadMarketAuth(getPackageName());
            break;
        case 534: // 画像認証が必要
        {
        	showActivityAuthError(getPackageName(), ActivityAuthorizeError.REQUEST_TYPE.REQUEST_CAPTCHA_ERROR, null);
        	break;
        }
        case 599: // システム異常
        {
            onCallbackRequestByError(-3);
            break;
        }
        default:
            if (resultCode < 0) {
                // そのまま返す。
                sendResult(resultCode, null, null, null);
            } else {
                sendResult(-2, null, null,
                        null);
            }
            break;
        }
    }

    @Override
    protected void onPermissionCheckGranted() {
        // 何もしない

    }
}
