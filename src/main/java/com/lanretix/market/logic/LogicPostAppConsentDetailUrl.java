/*
 * Fetches consent items for a set of applications and returns them in a new result parameter.
 * Local-only entries (the permission list and the exception flag) are removed from the request
 * before TelegramPostAppConsentDetailUrl is built. On success the result carries the echoed
 * application ID list, the permission list, one ConsentApps per returned application and a
 * matching ApplicationInfo list, with consent entries first and privacy-policy entries after. A
 * not-found error yields an empty consent list. Other server errors are either thrown or reduced
 * to a result code, depending on the exception flag.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.Consent;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.PrivacyPolicyData;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramPostAppConsentDetailUrl;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XResult;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * 同意事項取得
 */
public class LogicPostAppConsentDetailUrl extends LogicBase {

    /** パラメータ(同意事項リスト) */
    public static final String KEY_CONSENT_LIST = "KEY_CONSENT_LIST";
    /** パラメータ（同意事項アプリ）：ArrayList<ConsentApps> */
    public static final String KEY_CONSENT_APPLICATIONS = "KEY_CONSENT_APPLICATIONS";
    /** パラメータ(アプリケーション) ArrayList<ApplicationInfo> */
    public static final String KEY_APPLICATIONS = "KEY_APPLICATIONS";
    /** パラメータ(例外通知) Boolean */
    public static final String KEY_NOTIFY_EXCEPTION = "KEY_NOTIFY_EXCEPTION";
    /** パラメータ(アプリケーションID一覧) */
    public static final String KEY_APPLICATION_ID_LIST = "KEY_APPLICATION_ID_LIST";
    /** パラメータ(パーミッション一覧) */
    public static final String KEY_PERMISSION_LIST = "KEY_PERMISSION_LIST";

    /**
     * (Baseクラス用実装)ロジック処理実行
     *
     * @param param ロジック用の実行条件情報
     * @return ロジック処理結果情報
     * @throws AppException
     */
    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException {
        LogicParameter result = new LogicParameter();
        // パーミッション一覧を取得し、送信パラメータからは外す
        Object permission_list = null;
        // The permission list is taken out before the telegram is built, so it is not part of the
        // request parameters. It is then put back onto the result in every path that returns.
        if (param != null && param.containsKey(KEY_PERMISSION_LIST)) {
            permission_list = param.get(KEY_PERMISSION_LIST);
            param.remove(KEY_PERMISSION_LIST);
        }
        // 例外通知フラグを取得
        Boolean notifyException = null;
        if (param != null && param.containsKey(KEY_NOTIFY_EXCEPTION)) {
            // A missing flag stays null, and null counts as true below, so errors are thrown
            // unless a caller explicitly stores false. The cast throws if a non-Boolean is stored
            // under this key.
            notifyException = (Boolean) param.get(KEY_NOTIFY_EXCEPTION);
            param.remove(KEY_NOTIFY_EXCEPTION);
        }
        final TelegramPostAppConsentDetailUrl telegram = new TelegramPostAppConsentDetailUrl(context, param);
        XRoot xml = null;
        try {
            xml = telegramService.getXMLOverConnection(context, telegram);
        } catch (final TelegramException e) {
            // A not-found code is treated as success with no consents. The result gets that code,
            // an empty consent list and the echoed IDs, and no exception leaves this method.
            if (e.serverResultCode == XResult.RESULT_CODE_NOT_FIND) {
                // 404の場合は空の同意事項リストを返す
                result.setResultCode(e.serverResultCode);
                result.put(KEY_CONSENT_APPLICATIONS, new ArrayList<ConsentApps>());
                // The caller's application ID list is echoed back so the handler can match the
                // result to its request.
                result.put(KEY_APPLICATION_ID_LIST, param.get(KEY_APPLICATION_ID_LIST));
                putPermissionList(result, permission_list);
                return result;
            } else if (notifyException == null || notifyException) {
                // 通知フラグが設定されていないまたはtrueの場合はスロー
                throw e;
            } else {
                // 通知フラグがfalseの場合は結果コードを返す
                result.setResultCode(e.serverResultCode);
                // With the flag false, the error becomes a result code with no
                // KEY_CONSENT_APPLICATIONS entry, which tells it apart from the empty list of the
                // not-found case.
                result.put(KEY_APPLICATION_ID_LIST, param.get(KEY_APPLICATION_ID_LIST));
                putPermissionList(result, permission_list);
                return result;
            }
        }
        // 正常でxmlが取得できなかった時、例外をスローする.
        if (xml == null) {
            // A null response without an exception is still turned into a TelegramException.
            throw new TelegramException();
        }

        // RSC_OK
        result.setResultCode(0);
        result.put(KEY_APPLICATION_ID_LIST, param.get(KEY_APPLICATION_ID_LIST));
        putPermissionList(result, permission_list);

        // Either response group may be absent; a null group leaves its list null, and that case is
        // folded into the isTypeOne and isTypeTwo checks.
        List<XApplication> xApplicationsType1 = null;
        if (xml.applicationsType1 != null) {
            xApplicationsType1 = xml.applicationsType1.applications;
        }
        List<XApplication> xApplicationsType2 = null;
        if (xml.applicationsType2 != null) {
            xApplicationsType2 = xml.applicationsType2.applications;
        }

        // application集計
        final boolean isTypeOne = xApplicationsType1 != null && !xApplicationsType1.isEmpty();
        final boolean isTypeTwo = xApplicationsType2 != null && !xApplicationsType2.isEmpty();

        KLog.d("LOGIC_CONSENT", "type1:" + isTypeOne);
        KLog.d("LOGIC_CONSENT", "type2:" + isTypeTwo);

        // When both groups are missing or empty, the result has code 0 and the echoed IDs but no
        // consent or application lists.
        if (!(isTypeOne || isTypeTwo)) {
            return result;
        }

        final ArrayList<ConsentApps> consentApps = new ArrayList<ConsentApps>();
        // ApplicationInfoのリストを作成
        final ArrayList<ApplicationInfo> applicationInfoList = new ArrayList<ApplicationInfo>();
        // 同意事項取得
        if (isTypeOne) {
            for (final XApplication xApplication : xApplicationsType1) {
                // Every entry must carry an application ID. One missing ID aborts the whole call
                // with a TelegramException, and entries already built are dropped.
                if (xApplication.application_id == null) {
                    throw new TelegramException();
                }
                List<Consent> consents = Consent.consentFromXApplication(xApplication);
                consentApps.add(new ConsentApps(consents, xApplication.application_id));
                // consentApps and applicationInfoList each get one element per application, so
                // their indexes line up. For example, two type-1 applications and one type-2
                // application give three entries in both lists, with the type-1 entries first.
                applicationInfoList.add(ApplicationInfo.createFromXApplication(xApplication));
            }
        }

        // 同意事項取得(プライバシーポリシー)
        if (isTypeTwo) {
            for (final XApplication xApplication : xApplicationsType2) {
                if (xApplication.application_id == null) {
                    throw new TelegramException();
                }
                PrivacyPolicyData data = PrivacyPolicyData.privacyPolicyFromXApplication(xApplication);
                consentApps.add(new ConsentApps(data, xApplication.application_id));
                applicationInfoList.add(ApplicationInfo.createFromXApplication(xApplication));
            }
        }
        // 返値にデータを設定
        result.put(KEY_CONSENT_APPLICATIONS, consentApps);

        // アプリケーション一覧を返す
        result.put(KEY_APPLICATIONS, applicationInfoList);

        return result;
    }

    /**
     * Adds the permission list only when one was supplied, so a missing list leaves no key rather
     * than a null value.
     */
    private void putPermissionList(LogicParameter param, Object value) {
        if (value != null) {
            param.put(KEY_PERMISSION_LIST, value);
        }
    }

    @Override
    protected void onPreExecuteLogic() {

    }

    /**
     * (Baseクラス用実装)大元スレッドにDoInBackgroundLogic処理が成功したという事と格納された 結果情報を送る
     *
     * @param result ロジックの結果情報
     * @throws AppException
     */
    @Override
    protected void onPostExecuteLogic(LogicParameter result) throws AppException {
        callTaskEnd(result);
    }

    @Override
    protected void onCancelledLogic() {

    }
}
