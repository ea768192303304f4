/*
 * Checks whether an app's item has been purchased and returns the receipt to the caller through
 * IAppAuthorizeServiceCallback. confirmReceipt replaces null arguments with empty strings, stores
 * them in fields and registers the callback. If the permission check fails, it starts the
 * permission activity and resumes in onPermissionCheckGranted. initConfirmReceipt validates the
 * settings availability and each argument, then calls checkVersion. executeFunction, which
 * onAuthorizeSuccess also calls, confirms market authentication and starts the
 * MAKEOUT_ITEM_RECEIPT server access, whose outcome goes through mConfirmReceiptCallback and
 * handleResultCode.
 */
package com.lanretix.market.alml.service;

import android.content.Context;
import android.os.RemoteException;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramMakeOutItemReceipt;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.LogicUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.util.HashMap;
import java.util.Map;

/**
 * 決済情報確認クラス<br>
 *
 */
public class ConfirmReceipt extends AuthorizeBase {

    private static final String TAG = "ConfirmReceipt";

    /** 商品ID */
    private String itemId;
    /** 決済番号 */
    private String payInfoId;
    /** パッケージ名 */
    private String packageName;
    /** コモディティID */
    private String commodityId;
    /** 有効期限フラグ */
    private int validityFlg;

    public ConfirmReceipt(Context context, LogicManager logicManager, MarketAuthManager marketAuthManager,
            DeviceInfoWrapper deviceInfoWrapper) {
        // No CpAppAccessManager is passed to the base class for receipt confirmation.
        super(context, logicManager, marketAuthManager, null, deviceInfoWrapper);
    }

    /**
     * 購入済み確認をします。
     *
     * @param packageName パッケージ名
     * @param callback コールバック
     * @param itemId 商品ID(最大13文字)
     * @param payInfoId 決済ID(最大16文字)
     * @param commodityId コモディティID(最大255文字)
     * @param validityFlg 有効期限フラグ(1:有効期限あり 9:有効期限なし)
     */
    public void confirmReceipt(String packageName, IAppAuthorizeServiceCallback callback,
            String itemId, String payInfoId, String commodityId, int validityFlg) {

        // After these substitutions no argument is null, so an empty string reaches the length and
        // package-name checks.
        if (packageName == null) {
            packageName = "";
        }
        if (itemId == null) {
            itemId = "";
        }
        if (payInfoId == null) {
            payInfoId = "";
        }
        if (commodityId == null) {
            commodityId = "";
        }
        this.packageName = packageName;
        this.itemId = itemId;
        this.commodityId = commodityId;
        this.validityFlg = validityFlg;
        this.payInfoId = payInfoId;

        // 暗黙的インテントのパラメータチェック & リスナ登録
        if (!initinalize(callback, packageName)) {
            return;
        }
        SelfPermissionChecker sPermCheck = new SelfPermissionChecker();
        // The last flag is the negation of checkForeground(). When any permission is missing
        // processing pauses, and onPermissionCheckGranted later resumes it at initConfirmReceipt.
        if (!sPermCheck.backgroundCheck(getContext(), false, false, !this.checkForeground())) {
            // どれかの権限がない場合はパーミッションチェックアクティビティを起動する
            startActivityPermissionCheck();
            return;
        }

        // パラメータチェック・バージョンチェック
        initConfirmReceipt();
    }

    /**
     * 決済情報確認初期化
     */
    private void initConfirmReceipt(){

        // AuOneID関連の設定を設定アプリで利用可能かチェックします。
        if (!KPackageManager.isAuOneIdSettingEnabled(getContext())) {
            // With -93, onCallbackRequestByError attaches the settings intent to the result map.
            onCallbackRequestByError(-93);
            return;
        }

        // 商品IDチェック
        if (this.itemId != null && this.itemId.length() > 13) {
            onCallbackRequestByError(-8);
            return;
        }

        // 決済IDチェック
        if (this.payInfoId != null && this.payInfoId.length() > 16) {
            onCallbackRequestByError(-8);
            return;
        }

        // コモディティIDチェック
        if (this.commodityId != null && this.commodityId.length() > 255) {
            onCallbackRequestByError(-8);
            return;
        }

        // パッケージ名チェック
        if (!isAvailablePackageName(packageName)) {
            KLog.d(TAG, "packagename error.");
            onCallbackRequestByError(-8);
            return;
        }
        // 有効期限チェック
        if (!isAvailableValidity(validityFlg)) {
            KLog.d(TAG, "validityFlag error.");
            onCallbackRequestByError(-8);
            return;
        }

        // バージョンチェック
        checkVersion(packageName);
    }

    /**
     * マーケット認証済みかどうかにより処理分岐をします。<br>
     * 未取得の場合は再度の認証処理を行い、
     * 取得済みの場合はレシート発行のサーバアクセスを開始します。<br>
     *
     */
    @Override
    protected void executeFunction() {
        // OAuth認証:ProtectedDataManager読み込み.
        ProtectedDataManager protectedDataManager = ProtectedDataManager
                .getInstance();
        try {
            // A CriticalException is ignored; getAuOneId below then decides, and a null ID leads
            // to re-authentication.
            protectedDataManager.loadProtectedData(getContext());
        } catch (CriticalException exc) {
        }

        // 未登録の場合
        String oauthAuoneId = protectedDataManager.getAuOneId();
        // Without an AuOne ID or market authentication, market auth is re-run instead of
        // contacting the server; onAuthorizeSuccess then calls executeFunction again.
        if (oauthAuoneId == null || !getMarketAuthManager().hasMarketAuth()) {
            reloadMarketAuth(getPackageName());
            return;
        }

        TelegramMakeOutItemReceipt.LogicPrameterForMakeOutItemReceipt param = new TelegramMakeOutItemReceipt.LogicPrameterForMakeOutItemReceipt();
        param.setItemId(this.itemId);
        param.setPackageName(this.packageName);
        param.setCommodityId(this.commodityId);
        param.setPayInfoNo(this.payInfoId);
        // Any other flag value leaves the validity unset in the request parameter.
        if (validityFlg == 1 || validityFlg == 9) {
            // 値が1または9の時のみ有効期限指定あり
            param.setValidityFlg(validityFlg);
        }

        param.isSilentMode = true; // サイレントモード
        // The silent request runs through startServerAccess, and its result arrives in
        // mConfirmReceiptCallback.
        startServerAccess(LogicType.MAKEOUT_ITEM_RECEIPT,
                mConfirmReceiptCallback, param);
    }

    /** レシート確認のコールバック */
    public AuthorizeLogicCallback mConfirmReceiptCallback = new AuthorizeLogicCallback() {

        /**
         * レシート発行処理の終了時に呼び出されます。<br>
         * アイテム結果がエラーの場合はエラー処理を行い、
         * それ以外はレシートと署名を返します。<br>
         *
         * LogicCallbackから呼び出されています
         * @param using LogicType
         * @param param  LogicParameter
         */
        @Override
        public void taskEndCallback(LogicType using, LogicParameter param) throws AppException {
            // The item result is examined only when the parameter map carries a verification ID; a
            // null or zero item result falls through to success.
            if (LogicUtil.isVerificationIdByHashMap(param)) {
                Integer resultCode = LogicUtil.getItemResult(param);

                // アイテム結果がOKの場合以外。
                if (resultCode != null && resultCode != 0) {

                	// The base-class flag is set before handleResultCode maps the item result
                	// code.
                	isSpecifiedIdErrorItem = true;
                    handleResultCode(resultCode, null, null);
                    return;
                }
            }

            String xml = (String) param.get("result_xml");
            String sign = (String) param.get("receipt_hash");
            // Success returns code 0 with result_xml as the receipt data and receipt_hash as the
            // signer info.
            sendSuccess(0, xml, sign, null);
        }

        @Override
        protected void onUncaughtError(LogicType type, LogicParameter param) {
            // Unhandled errors use the same code mapping as item results.
            int resultCode = param.getResultCode();
            handleResultCode(resultCode, null, null);
        };

    };

    @Override
    protected void onCallbackRequestByError(int resultCode) {
        final int errorCode = resultCode;
        sendResult(new AuthResultCallback() {
            @Override
            public void onSendResult(IAppAuthorizeServiceCallback callback) throws RemoteException {
                // For -3 the maintenance dialog is shown, and the callback still gets the error
                // code; receipt and signature are always null here.
                if (errorCode == -3) {
                    // システム異常のときはメンテナンスダイアログを表示する
                    showMaintenanceDialog();
                }
                Map<String, Object> errMap = null;
                if(errorCode == -93) {
                    // 設定画面を開くIntentを結果情報に格納
                    errMap = new HashMap<String, Object>();
                    errMap.put("intent", KPackageManager.createAstSettingIntent());
                }
                callback.onConfirmReceiptResult(errorCode, null, null,errMap);
            }
        });

    }


    private void sendSuccess(final int resultCode, final String receiptData, final String signerInfo,
            final Map<String,Object> resultInfo)  {
        sendResult(new AuthResultCallback() {
            @Override
            public void onSendResult(IAppAuthorizeServiceCallback callback) throws RemoteException {
                if (resultCode == -3) {
                    // システム異常のときはメンテナンスダイアログを表示する
                    showMaintenanceDialog();
                }
                callback.onConfirmReceiptResult(resultCode, receiptData, signerInfo, null);
            }
        });

    }

    @Override
    protected void onAuthorizeSuccess() {
        executeFunction();
    }

    /**
     * Server codes map as follows: 533 re-runs market auth, 501 shows the PC-link error, 404 gives
     * -24, 599 gives -3, 538 gives -21 and 594 gives -8. Negative codes pass through unchanged,
     * and other positive codes become -2; for example, 500 returns -2 and -5 returns -5.
     */
    private void handleResultCode(int resultCode, String receiptData, String signerInfo) {
        switch (resultCode) {
        case 0:// 成功
            sendSuccess(resultCode, receiptData, signerInfo, null);
            break;
        case 533:// 認証失敗
            reloadMarketAuth(getPackageName());
            break;
        case 501:
            // PC連携してください。
            showPcRelationError(getPackageName());
            break;
        case 404:
            onCallbackRequestByError(-24);
        	break;
        case 599:// システム異常
            onCallbackRequestByError(-3);
            break;
        case 538:
            onCallbackRequestByError(-21);
            break;
        case 594:
            onCallbackRequestByError(-8);
            break;
        default:
            if (resultCode < 0) {
                onCallbackRequestByError(resultCode);
            } else {
                onCallbackRequestByError(-2);
            }
            break;
        }
    }

    @Override
    protected void onPermissionCheckGranted() {
        // Resumes the request at validation once the permission activity reports success.
        initConfirmReceipt();

    }

}
