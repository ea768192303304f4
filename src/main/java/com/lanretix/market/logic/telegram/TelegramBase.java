/*
 * Builds the parts shared by every request in the telegram subclasses. The final
 * getHttpRequestHeaderCore takes the subclass header and adds common headers from the DataManager
 * singleton, device data and the rooted-device flag. The final param methods pass the subclass
 * values through unchanged. In debuggable builds, each header, param or body set is checked
 * against fixed lists of expected keys, and any key that is absent or empty is recorded with a
 * reason label in the logParam maps, which outPutLogParam later writes at error level. Subclasses
 * switch on the MAC-address and device-info headers by overriding needMacAddres and
 * needDeviceInfo.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XRoot;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * Android共通の電文クラス <br>
 *
 *
 */
public abstract class TelegramBase extends TelegramCore {


    /**
     * Log tag for the entry trace in addCommonHeader and the base-URL debug lines in getBaseUrl.
     */
    private final static String TAG = "TelegramBase";

    /**
     * Set once by the constructor with no null check; used for string resources, SaveData,
     * DataAccessor and the au one authenticator check.
     */
    protected Context context;
    /**
     * Key/value map read by subclasses when building the body; getBaseUrl treats a null value as a
     * foreground request.
     */
    protected LogicParameter param;


    //デバッグログ出力用
    protected Map<String,String> logParamHeader = new HashMap<String,String>();
    /**
     * Filled only in debuggable builds by setLogParamBody, with missing body keys mapped to their
     * reason labels; this class only adds entries, so they build up over repeated calls.
     */
    protected Map<String,String> logParamBody   = new HashMap<String,String>();
    /**
     * Filled by setLogParamParam, and also handed to NetworkUtil.getTelegramLine by
     * TelegramBaseWithDeviceInfo, so missing line info lands in the same PARAM output.
     */
    protected Map<String,String> logParamParam  = new HashMap<String,String>();

    //デバッグログ出力理由
    public static String NOT_EXIST_REASON_FAILED_MEMORY = "メモリからの取得失敗";
    /**
     * The reason reported for a missing item is the label fixed beside it in a checklist, not a
     * cause found at run time.
     */
    public static String NOT_EXIST_REASON_FAILED_FILE   = "ファイルからの取得失敗";
    public static String NOT_EXIST_REASON_FILED_DEVICE_INFO = "ライブラリからの取得失敗";
    public static String NOT_EXIST_REASON_LINE_FAILED_API = "APIからの通信状態取得失敗";
    public static String NOT_EXIST_REASON_LINE_NO_CONNECT = "通信未接続";
    public static String NOT_EXIST_REASON_FILED_KSL = "KSLファイルからの取得失敗";




    //デバッグログ出力用
    /**
     * Headerに設定されている未取得項目と理由のマップ<br>
     */
    // Key:項目, Value:取得失敗理由
    HashMap<String,String> checkListHeader = new HashMap<String,String>(){
        private static final long serialVersionUID = 1L;
        {
            // Keys match the headers addCommonHeader may add; x-authority is always put with
            // "true" or "false", so it is never logged as missing after addCommonHeader.
            this.put("x-sr-id",         NOT_EXIST_REASON_FAILED_MEMORY);
            this.put("x-auone-id",      NOT_EXIST_REASON_FAILED_MEMORY);
            this.put("x-mac-adrs",      NOT_EXIST_REASON_FAILED_FILE);
            this.put("x-device",        NOT_EXIST_REASON_FILED_DEVICE_INFO);
            this.put("x-market-auth",   NOT_EXIST_REASON_FAILED_MEMORY);
            this.put("x-auone-token",   NOT_EXIST_REASON_FAILED_MEMORY);
            this.put("x-authority",     NOT_EXIST_REASON_FAILED_MEMORY);
        }
    };

    /**
     * Bodyに設定されている未取得項目と理由のマップ<br>
     */
    // Key:項目, Value:取得失敗理由
    HashMap<String,String> checkListBody = new HashMap<String,String>(){
        private static final long serialVersionUID = 1L;
        {
            // Only bu_flg is checked here by name; the body map is also handed to
            // KStaticInfo.setEmptyLogDeviceInfo in setLogParamBody.
            this.put("bu_flg",      NOT_EXIST_REASON_FAILED_MEMORY);
        }
    };
    /**
     * paramに設定されている未取得項目と理由のマップ<br>
     */
    // Key:項目, Value:取得失敗理由
    HashMap<String,String> checkListParam = new HashMap<String,String>(){
        private static final long serialVersionUID = 1L;
        {
            // Same single key for the GET-style params; setLogParamParam also hands the map to
            // KStaticInfo.setEmptyLogDeviceInfo.
            this.put("bu_flg",      NOT_EXIST_REASON_FAILED_MEMORY);
        }
    };

    /**
     * @param context ApplicationContext
     * @param logicParameter 電文パラメータファイル
     */
    public TelegramBase(Context context, LogicParameter logicParameter) {
        super();
        this.context = context;
        this.param = logicParameter;
    }

    @Override
    public final Map<String, String> getHttpRequestHeaderCore(
            Context context) throws AppException {
        // Common headers are added after the subclass ones, so a subclass value under the same
        // key, such as x-sr-id, is overwritten. A CriticalException from the MAC step aborts the
        // whole build before any logging runs.
        Map<String, String> retone = addCommonHeader(getHttpRequestHeader(context));
        //デバッグログ出力用
        setLogParamHeader(retone);
        return retone;
    }

    @Override
    public final Map<String, String> getHttpRequestParamCore(
            Context context) throws CriticalException {
        // Values come straight from the subclass with nothing added; only the missing-key check
        // runs on them.
        Map<String, String> retone = getHttpRequestParam(context);
        //デバッグログ出力用
        setLogParamParam(retone);
        return retone;
    }

    @Override
    public final Map<String, String[]> getHttpRequestParamCoreArray(
            Context context) throws CriticalException {
        // The array form is returned unchanged and is not checked for missing items.
        Map<String, String[]> retone = getHttpRequestParamArray(context);
        return retone;
    }
    /**
     * 共通ヘッダーの付加 <br>
     *
     * @param header 既存のヘッダ
     * @return 共通ヘッダー付加後のヘッダ
     */
    private Map<String, String> addCommonHeader(Map<String,String> header) throws AppException {
        KLog.funcIn(TAG, "createHeader");

        // A null subclass header becomes a ConcurrentHashMap, which rejects null values. Every put
        // below is guarded by a null or empty check or uses a literal, and x-authority is always
        // set last from KStaticInfo.isRootedDevice.
        if(header == null) {
            header = new ConcurrentHashMap<String, String>();
        }
        DataManager dm = DataManager.getInstance();
        // srid is read straight from the DataManager field; when it is null the header is left out
        // and later logged as missing.
        if(dm.srid != null) {
            header.put("x-sr-id", dm.srid);
        }

        // x-auone-idヘッダ付与
        header = attachAuone(header);

        // Base default is false, so the MAC lookup, and its possible exception, happens only for
        // subclasses that override needMacAddres.
        if(this.needMacAddres()) {
            // MACアドレス
            header = attachMacAddress(header);
        }

        if(this.needDeviceInfo()) {
            // 端末情報
            header = attachDeviceInfo(header);
        }

        // マーケットトークン
        header = attachMarketAuth(header);

        // au one token
        header = attachAuOneToken(header);

        //端末の改造状態フラグを設定
        //改造品の場合、「false」
        //非改造品の場合、「true」
        header.put("x-authority", KStaticInfo.isRootedDevice ? "false" : "true");

        return header;
    }

    /**
     * x-auone-id を付与します。
     * @param header ヘッダ
     * @return x-auone-idを付与したヘッダ
     */
    protected Map<String,String> attachAuone(Map<String,String> header) {
        // An empty or null id leaves x-auone-id out rather than sending an empty header.
        DataManager dm = DataManager.getInstance();
        String auOneId = dm.getAuOneId();
        if (!TextUtils.isEmpty(auOneId)) {
            header.put("x-auone-id", auOneId);
        }
        return header;
    }

    /**
     * MACアドレスヘッダ付与 <br>
     *
     * @param header httpのヘッダ
     * @return 端末IDヘッダをつけたヘッダ
     * @exception CriticalException 端末IDが取得できなかった時
     */
    protected Map<String,String> attachMacAddress(Map<String,String> header)
            throws CriticalException {
        DataManager dm = DataManager.getInstance();

        // The in-memory value is tried first. On a miss it is loaded from SaveData and cached in
        // DataManager, so later telegrams skip the file read.
        String serial = dm.getDeviceUniqueInfo();
        if (TextUtils.isEmpty(serial)) {
            dm.setDeviceUniqueInfo(SaveData.getDeviceUniqueInfo(context));
            serial = dm.getDeviceUniqueInfo();
        }
        // If the value is still empty after the file fallback, the request cannot go on, and the
        // exception propagates out of getHttpRequestHeaderCore.
        if (TextUtils.isEmpty(serial)){
            CriticalException ex = new CriticalException();
            throw ex;
        }
        header.put("x-mac-adrs", serial);

        return header;
    }

    /**
     * 端末情報ヘッダ付与 <br>
     *
     * @param header
     *            ヘッダ
     * @return 端末情報ヘッダが付与されたヘッダ
     */
    protected Map<String, String> attachDeviceInfo(Map<String, String> header) {

        // Only null is filtered here; a non-null value from DataAccessor is sent as is.
        String info = DataAccessor.getXDevice(context);
        if (info != null) {
            header.put("x-device", info);
        }

        return header;
    }

    /**
     * マーケットトークンヘッダ付与 <br>
     *
     * @param header
     *            ヘッダ
     * @return マーケットトークンヘッダが付与されたヘッダ
     */
    protected Map<String, String> attachMarketAuth(Map<String, String> header) {
        DataManager dm = DataManager.getInstance();
        // Only null skips the header, so an empty token would still be sent as an empty
        // x-market-auth value.
        String auth = dm.getMarketAuth();
        if (auth != null) {
            header.put("x-market-auth", auth);
        }
        return header;
    }

    /**
     * au one トークンヘッダ付与 <br>
     *
     * @param header ヘッダ
     * @return au one トークンヘッダが付与されたヘッダ
     */
    protected Map<String, String> attachAuOneToken(Map<String, String> header) {

        // Without the authenticator, x-auone-token is left out even if a token is cached, and the
        // debug check then logs it as missing with the memory reason.
        if(!AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(context)) {
            return header;
        }

        DataManager dm = DataManager.getInstance();
        String auth = dm.getAuOneToken();
        if (auth != null) {
            header.put("x-auone-token", auth);
        }
        return header;
    }

    /**
     * レシートハッシュ取得 <br>
     *
     * @return レシートハッシュ
     */
    public String getReceiptHash() {
        // Reads x-receipt-hash from the stored response headers. It returns null before any
        // response or when that header is absent, and casts whatever is stored to String.
        LogicParameter responseHeader = this.getResponseHeaders();
        String receiptHash = null;
        if (responseHeader != null) {
            receiptHash = (String) responseHeader
                    .get("x-receipt-hash");
        }
        return receiptHash;
    }

    /**
     * アクセス先URLを取得する。<br>
     *
     * @return アクセス先URLの文字列
     */
    protected String getBaseUrl() {
        // A null param or a false isBgDomain both choose the foreground base URL resource.
        boolean isBgDomain = false;
        if (param != null) {
            isBgDomain = param.isBgDomain;
        }
        String url;
        if (isBgDomain) {
            KLog.d(TAG, "接続先 base url: BgDomain");
            url = context.getString(R.string.net_baseurl_bg);
        } else {
            KLog.d(TAG, "接続先 base url: FgDomain");
            url = context.getString(R.string.net_baseurl);
        }
        return url;
    }

    /**
     * MACアドレスを付与等が必要な場合はtrueとする。基底クラスではfalseを返す。
     * 必要な処理では明示的にtrueとすること
     *
     * @return MACアドレス等の付与を行うかどうか
     */
    protected boolean needMacAddres() {
        // TelegramBuDownloadList and TelegramBuyItem override this to return true.
        return false;
    }

    /**
     * デバイス情報のパラメーター付与が必要か false：基底クラスにてfalseを返すように想定 true:デバイス情報のパラメーター付与有
     *
     * @return デバイス情報パラメーター有無
     */
    protected boolean needDeviceInfo() {
        // TelegramBuDownloadList, TelegramBuyItem and TelegramCancelContBu override this to return
        // true.
        return false;
    }


    /**
     * Headerの中を確認、未設定の場合コレクションにセットをする。<br>
     *
     * @param headerMaps ヘッダ
     * */
    public void setLogParamHeader(Map<String, String> headerMaps) {
        // In non-debuggable builds this returns at once, so the log maps stay empty and
        // outPutLogParam prints nothing.
        if(!KStaticInfo.isDebuggable()) {
            return ;
        }

        // Absent and empty values count alike. For example, a telegram whose needMacAddres is
        // false never gets x-mac-adrs, so that key is recorded with the file reason.
        for (Entry<String, String> entry : checkListHeader.entrySet()) {
            String key = entry.getKey();
            // 取得できなかったら、以下２つの値をセット。
            if (TextUtils.isEmpty(headerMaps.get(key))) {
                logParamHeader.put(key, checkListHeader.get(key));
            }
        }

    }

    /**
     * Bodyの中を確認、未設定の場合コレクションにセットをする。<br>
     *
     * @param bodies ボディ
     * */
    public void setLogParamBody(ArrayList<SimpleEntry<String, String>> bodies) {

        if(!KStaticInfo.isDebuggable()) {
            return ;
        }

        // Bodyの中身をHashMapに変更しておく。
        Map<String,String> tempBodyMaps = new HashMap<String,String>();
        // Flattens the list into a map for lookup; with duplicate keys such as repeated
        // application_id[] the last value wins, which is enough for a presence check.
        for (SimpleEntry<String, String> simpleEntry : bodies) {
            tempBodyMaps.put(simpleEntry.getKey(), simpleEntry.getValue());
        }

        for (Entry<String, String> entry : checkListBody.entrySet()) {
            String key = entry.getKey();
            // 取得できなかったら、以下２つの値をセット。

            if (TextUtils.isEmpty(tempBodyMaps.get(key))) {
                logParamBody.put(key, checkListBody.get(key));
            }
        }

        KStaticInfo.setEmptyLogDeviceInfo(tempBodyMaps, logParamBody);

    }

    /**
     * Paramの中を確認、未設定の場合コレクションにセットをする。<br>
     *
     * @param param パラメータ
     * */
    public void setLogParamParam(Map<String, String> param) {
        if(!KStaticInfo.isDebuggable()) {
            return ;
        }

        for (Entry<String, String> entry : checkListParam.entrySet()) {
            String key = entry.getKey();
            // 取得できなかったら、以下２つの値をセット。
            if (TextUtils.isEmpty(param.get(key))) {
                logParamParam.put(key, checkListParam.get(key));
            }
        }

        KStaticInfo.setEmptyLogDeviceInfo(param, logParamParam);

    }

    /**
     * 未取得項目を出力する。<br>
     * HEADER用、PARAM用とBODY用の３種類の出力 <br>
     *
     * --502エラー時 未取得項目出力-- については、もし変更された場合置換してください。
     * */
    public void outPutLogParam() {
        // Writes the three groups in the fixed order header, param, body, all under one log tag.
        if(!KStaticInfo.isDebuggable()) {
            return ;
        }

        String logTAG = "502エラー時 未取得項目出力";
        outPutLogParamHeader(logTAG);
        outPutLogParamParam(logTAG);
        outPutLogParamBody(logTAG);

    }

    /**
     * 未取得項目を出力する。<br>
     * HEADER用 <br>
     *
	 * --502エラー発生時 未取得項目出力-- については、もし変更された場合置換してください。
     * */
	private void outPutLogParamHeader(String logTAG) {

        // The start and end banners are printed even when the map is empty; entries follow HashMap
        // order, which is not the order they were added.
        KLog.e(logTAG, "------------------------502エラー発生時 未取得項目出力開始[HEADER]------------------------");
        Set<Entry<String, String>> outHeaderList   = logParamHeader.entrySet();
        Iterator<Entry<String, String>> iter = outHeaderList.iterator();
        while (iter.hasNext()) {
            Entry<String, String> entry = iter.next();
            KLog.e(logTAG, "未取得項目:"+ entry.getKey() + "   取得失敗理由:"+ entry.getValue());
        }
        KLog.e(logTAG, "------------------------502エラー発生時 未取得項目出力終了[HEADER]------------------------");

    }

    /**
     * 未取得項目を出力する。<br>
     * PARAM用 <br>
     *
	 * --502エラー発生時 未取得項目出力-- については、もし変更された場合置換してください。
     * */
    private void outPutLogParamParam(String logTAG) {

        // Same format as the header output, over the entries gathered by setLogParamParam and
        // NetworkUtil.getTelegramLine.
        KLog.e(logTAG, "------------------------502エラー発生時 未取得項目出力開始[PARAM]------------------------");
        Set<Entry<String, String>> outParamList   = logParamParam.entrySet();
        Iterator<Entry<String, String>> iter = outParamList.iterator();
        while (iter.hasNext()) {
            Entry<String, String> entry = iter.next();
            KLog.e(logTAG, "未取得項目:"+ entry.getKey() + "   取得失敗理由:"+ entry.getValue());
        }
        KLog.e(logTAG, "------------------------502エラー発生時 未取得項目出力終了[PARAM]------------------------");

    }

    /**
     * 未取得項目を出力する。<br>
     * BODY用 <br>
    	 *
	 * --502エラー発生時 未取得項目出力-- については、もし変更された場合置換してください。
     * */
    private void outPutLogParamBody(String logTAG) {
        // Same format again, over the body entries gathered by setLogParamBody.
        KLog.e(logTAG, "------------------------502エラー発生時 未取得項目出力開始[BODY]------------------------");
        Set<Entry<String, String>> outBodyList = logParamBody.entrySet();
        Iterator<Entry<String, String>> iter = outBodyList.iterator();
        while (iter.hasNext()) {
            Entry<String, String> entry = iter.next();
            KLog.e(logTAG, "未取得項目:"+ entry.getKey() + "   取得失敗理由:"+ entry.getValue());
        }
        KLog.e(logTAG, "------------------------502エラー発生時 未取得項目出力終了[BODY]------------------------");

    }

    /**
     * TelegramBaseWithDeviceInfo supplies an empty implementation.
     */
    public abstract void chkResponse(XRoot xml) throws AppException;

    /**
     * May return null; addCommonHeader then starts from an empty map.
     */
    public abstract Map<String, String> getHttpRequestHeader(Context context);

    /**
     * Defaults to false; TelegramBuDownloadList, TelegramBuyItem and TelegramCancelContBu return
     * true.
     */
    protected boolean isAuthRefreshRequest() {
    	return false;
    }
}
