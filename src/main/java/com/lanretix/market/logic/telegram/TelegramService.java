/*
 * Sends HTTP requests described by telegram objects, parses the XML replies into XRoot trees, and
 * keeps the stored market auth in step with what the server returns. The main path is
 * getXMLOverConnection. It waits out any auth refresh under a shared lock, then getHttpResponce
 * opens and sends the request through openHttpConnection and getHttpResponceOverConnection,
 * retrying once on socket failure. getXMLFromResponse then parses the reply, and the connection is
 * released in a finally block. Each parse path may save a new market auth value or clear it on
 * auth-error codes, and checkXmlResponse turns a missing or nonzero result into TelegramException,
 * calling refreshAuth on 502. Shared state is the DataManager auth-refresh flag, the static
 * needPostMarketAuth switch, and the per-instance retryNum counter.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.util.Xml;

import com.lanretix.market.App;
import com.lanretix.market.R;
import com.lanretix.market.api.CheckVersion;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.ContinuableException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.exception.NetworkUnreachableException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.login.LoginUtils;
import com.lanretix.market.login.VersionInfo;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XMLParser;
import com.lanretix.market.xml.XRoot;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Telegramに関するユーティリティクラス<br>
 * 実際に、HTTPを介してリクエストを送り、応答を得られるのはこのクラスである<br>
 */
public class TelegramService
{
    private static final String TAG = "TelegramService";

    /** リトライする数 */
    private final static int RETRY_NUM = 1;

    /** リトライするインターバル */
    private final static int RETRY_INTERVAL = 3000;

    /** キャンセルフラグ */
    private boolean cancelflg = false;

    /** リトライ回数 */
    private int retryNum = 0;

    /**
     * スタブ用のURIスキーム。このスキームで始まるURIはAssetsから読み込む<br>
     */
    public static final String USE_STAB_SCHEME                  = "marketstub://";

    /** マーケット認証情報をサーバーへ登録するか */
    public static boolean needPostMarketAuth = false;

    /** 認証更新の待機と開始を一体で行うためのロック */
    private static final Object AUTH_REFRESH_LOCK = new Object();

    /**
     * サーバーからの応答データを受け取る
     * @param context context
     * @param telegram telegram
     * @return 解析結果
     */
    public XRoot getXMLOverConnection(Context context, TelegramBase telegram) throws AppException {
        KLog.funcIn(TAG, "getXMLOverConnection");
        // 認証情報の更新が終わるまでWAITする
        synchronized (AUTH_REFRESH_LOCK) {
            // Other callers wait here while a refresh telegram holds the flag. The waiting thread
            // keeps AUTH_REFRESH_LOCK while it sleeps, so further callers queue on the lock itself
            // rather than in this loop.
            while ( DataManager.getInstance().isAuthRefresh() ) {
                try {
                    Thread.sleep(300);
                }
                catch (InterruptedException e1) {
                    // An interrupt is only printed, and the loop keeps polling every 300 ms until
                    // the flag clears.
                    e1.printStackTrace();
                }
            }
            // Setting the flag inside the same synchronized block as the wait check lets the next
            // caller see it before it can leave the lock. Without that, two refresh requests could
            // both find the flag clear and run together.
            if (telegram.isAuthRefreshRequest()) {
                DataManager.getInstance().setAuthRefresh(true);
            }
        }

        // Kept null until a response exists, so the finally block releases only a connection that
        // was actually obtained.
        ConnectionSet conSet = null;
        XRoot xmlData;
        try {
            // 認証更新リクエストの間は他の通信を待たせる
            if (telegram.isAuthRefreshRequest()) {
                DataManager.getInstance().setAuthRefresh(true);
                KLog.d(TAG, "[AuthRefresh] Request Limit start");
            }

            // サーバーからの情報
            conSet = getHttpResponce(context, telegram);
            TimingLogger timingLogger = KLog.startSimpleSubstanceTimingLogger("XML解析 ");
            KLog.putSimpleSubstanceTimingLogger(timingLogger, "解析開始");

            // The parser consumes the whole stream here. The disconnect in the finally block
            // closes it afterwards, so xmlData must be complete before this method returns.
            xmlData = getXMLFromResponse(context, conSet.getInputStream(), telegram);
            KLog.putSimpleSubstanceTimingLogger(timingLogger, "解析終了");
            KLog.endSimpleSubstanceTimingLogger(timingLogger);
            // The telegram's own check runs after parsing. Its failure still passes through the
            // finally block, so the refresh flag is released and the connection closed.
            telegram.chkResponse(xmlData);
        }
        finally {
            // 待たせていた通信を解放する
            if (telegram.isAuthRefreshRequest()) {
                // Clearing the flag in finally releases the waiting callers even when sending,
                // parsing or checking throws. Without it, every later call would keep polling in
                // the wait loop above.
                DataManager.getInstance().setAuthRefresh(false);
                KLog.d(TAG, "[AuthRefresh] Request Limit end");
            }

            if (conSet != null) {
                conSet.disconnect();
            }
        }

        KLog.funcOut(TAG, "getXMLOverConnection");
        return xmlData;
    }

    /**
     * サーバーからの応答データを返却する
     * @param context
     * @param telegram
     * @return コネクションとレスポンスのセット
     * @throws AppException
     */
    public ConnectionSet getInputStream(Context context, TelegramCore telegram) throws AppException {

        // Returns the open connection and its raw stream without parsing. The caller owns the
        // ConnectionSet and must call disconnect on it. The stream inside may be null when
        // connection setup failed.
        return getHttpResponce(context, telegram);
    }

    /**
     * XMLを解析する
     * @param context コンテキスト
     * @param buffer XMLを含む文字列
     * @param telegram Telegramオブジェクト
     * @return 解析結果
     * @throws AppException アプリ固有例外クラス
     */
    public XRoot getXMLFromString(Context context, String buffer, TelegramBase telegram) throws AppException {

        try {
            // Uses the platform pull parser over the string's bytes in the default charset.
            // Parsing, saving auth, clearing auth and the result check run in the same order as
            // getXMLFromResponse, but without the TelegramUpdateMarketAuth exclusion.
            XmlPullParser xpp = Xml.newPullParser();

            ByteArrayInputStream byteArrayinputStream = new ByteArrayInputStream(buffer.getBytes());
            xpp.setInput(new InputStreamReader(byteArrayinputStream));

            XRoot pub = XMLParser.parseXML(xpp);

            if (needsPostMarketAuth(pub)) {
                saveMarketAuth(context, pub);
            }

            if (hasAuthError(pub)) {
                clearMarketAuth(context);
            }

            // checkXmlResponse throws for a missing or nonzero result, so only a code-0 response
            // reaches the return.
            checkXmlResponse(pub, telegram);

            return pub;
        }
        catch (IllegalStateException e) {
            // Parser state errors and malformed XML both surface as a TelegramException with no
            // message and no attached cause.
            throw new TelegramException();
        }
        catch (XmlPullParserException e) {
            throw new TelegramException();
        }
    }

    /**
     * Parses a string the same way as getXMLFromString and still saves a changed market auth. It
     * skips both the auth-error clear and checkXmlResponse, so error responses come back as parsed
     * trees. Parse failures and AppException from the auth save yield null instead of an
     * exception.
     */
    public XRoot getXmlFromStringWithoutValidation(Context context, String buffer) {

        try {
            XmlPullParser xpp = Xml.newPullParser();

            ByteArrayInputStream byteArrayinputStream = new ByteArrayInputStream(buffer.getBytes());
            xpp.setInput(new InputStreamReader(byteArrayinputStream));

            XRoot pub = XMLParser.parseXML(xpp);

            if (needsPostMarketAuth(pub)) {
                saveMarketAuth(context, pub);
            }

            return pub;
        }
        catch (XmlPullParserException e) {
            return null;
        }
        catch (AppException e) {
            return null;
        }
    }

    /**
     * レスポンスを解析する
     *
     * @param telegram
     *            Telegramオブジェクト
     * @param inputStream
     *            XML情報を含むinputstream
     * @throws AppException
     *             アプリ固有例外クラス
     */
    public XRoot getXMLFromResponse(Context context, InputStream inputStream, TelegramBase telegram) throws AppException {
        KLog.funcIn("TelegramService", "getXMLFromResponse");
        try {
            KLog.i(TAG, "XML inputStream : " + inputStream);

            // getHttpResponceOverConnection returns a null stream when connection setup fails, so
            // that case becomes a ContinuableException here.
            if (inputStream == null) {
                throw new ContinuableException();
            }
            else {
                // XMLパーサを生成
                XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
                xppFactory.setNamespaceAware(true);

                // ここで、XMLにパース
                XmlPullParser xpp = xppFactory.newPullParser();
                // Because a Reader is supplied, the body is decoded with the platform default
                // charset. Any encoding named in the XML declaration is not consulted.
                xpp.setInput(new InputStreamReader(inputStream));

                KLog.i(TAG, "TRY XML PARSE START");
                XRoot pub = XMLParser.parseXML(xpp);
                KLog.i(TAG, "TRY XML PARSE END");

                // A reply to TelegramUpdateMarketAuth never saves auth here, even when its market
                // value differs from the stored ID.
                if (needsPostMarketAuth(pub) && !(telegram instanceof TelegramUpdateMarketAuth)) {
                    saveMarketAuth(context, pub);
                }

                // hasAuthError is also true when the result element or its messages are missing. A
                // reply without a result therefore clears the stored auth as well.
                if (hasAuthError(pub)) {
                    clearMarketAuth(context);
                }

                checkXmlResponse(pub, telegram);
                KLog.funcOut("TelegramService", "getXMLFromResponse");
                return pub;
            }
        }
        catch (IllegalStateException e) {
            throw new TelegramException();
        }
        catch (XmlPullParserException e) {
            throw new TelegramException();
        }
        catch (TelegramException e) {
            // Only a TelegramException raised inside the try, such as one from checkXmlResponse,
            // gets the telegram class name attached. The exceptions created in the two sibling
            // catch blocks above are not caught here and leave without it.
            e.telegramClassName = telegram.getClass().getSimpleName();
            throw e;
        }
    }

    /**
     * URLに接続してレスポンスを得る
     *
     * @param context
     *            コンテキスト
     * @param telegram
     *            現在動作中のテレグラム
     * @return コネクションとレスポンスのセット
     */
    public ConnectionSet getHttpResponce(Context context, TelegramCore telegram) throws AppException {
        // Makes one attempt. A NetworkUnreachableException, which is raised only while retryNum is
        // below RETRY_NUM, leads to a second attempt with a fresh ConnectionSet after
        // RETRY_INTERVAL (3000 ms). That second attempt runs inside the catch, and by then
        // retryNum is 1, so a repeated socket failure arrives as ContinuableException.
        ConnectionSet conSet = new ConnectionSet();

        try {
            HttpURLConnection con = openHttpConnection(context, telegram);
            conSet.setConnection(con);
            conSet.setInputStream(getHttpResponceOverConnection(context, con, telegram));
        }
        catch (NetworkUnreachableException e) {
            // 1回だけリトライする
            try {
                // An interrupt during the pause is ignored, so the retry still happens.
                Thread.sleep(RETRY_INTERVAL);
            }
            catch (InterruptedException e1) {
            }
            // Releases whatever the first attempt stored in the set before the connection is
            // reopened.
            conSet.disconnect();
            conSet = new ConnectionSet();
            HttpURLConnection con = openHttpConnection(context, telegram);
            conSet.setConnection(con);
            conSet.setInputStream(getHttpResponceOverConnection(context, con, telegram));
        }
        finally {
            // Resetting retryNum in finally gives each call a fresh retry budget on this instance,
            // whether the call succeeds or throws.
            clearRetryNum();
        }

        return conSet;
    }

    /**
     * URLへのコネクションを開く
     *
     * @param context
     *            コンテキスト
     * @param telegram
     *            現在動作中のテレグラム
     * @return コネクション
     */
    public HttpURLConnection openHttpConnection(Context context, TelegramCore telegram) throws ContinuableException,
            NetworkUnreachableException {
        // Builds the full URL from the telegram's base URI plus a query string, then opens the
        // connection but does not connect it. The http.keepAlive property set next is global to
        // the process, so it affects every HttpURLConnection opened afterwards.
        KLog.funcIn(TAG, "openHttpConnection");

        // キープアライブ無効
        System.setProperty("http.keepAlive", "false");

        HttpURLConnection con = null;

        try {

            // パラメータデータ生成
            Map<String, String> params = telegram.getHttpRequestParamCore(context);
            // The scalar query is built first, so packQueryStringArray knows whether to start with
            // '?' or '&'. Example: scalars {a=1} and arrays {b=[x,y]} give '?a=1&b[]=x&b[]=y',
            // which is appended directly to the base URI.
            String strParam = packQueryString(params);

            // パラメータ配列データ生成
            Map<String, String[]> paramsArray = telegram.getHttpRequestParamArray(context);
            strParam = packQueryStringArray(strParam, paramsArray);

            KLog.i(TAG, "Connect Params: " + strParam);

            String baseUri = telegram.getHttpConnectUri(context);

            // URIにパラメータを付加
            baseUri += strParam;

            // コネクション開始
            con = (HttpURLConnection) new URL(baseUri).openConnection();
        }

        catch (SocketException e) {
            // No connection exists yet at this point, so passing two nulls makes this call do
            // nothing.
            closeConnection(null, null);

            // キャンセルフラグが立っていない
            if (!cancelflg) {
                // リトライ
                if (RETRY_NUM > retryNum && !(telegram instanceof TelegramPostAppUsingLog)) {
                    // TelegramPostAppUsingLog never gets a retry. Other telegrams get one while
                    // retryNum is below RETRY_NUM (1), and after that the failure becomes
                    // ContinuableException. When cancelflg is set, none of these throws runs and
                    // the method returns con, which is still null.
                    retryNum++;
                    KLog.d("SocketException", "retry count:" + retryNum + "[" + telegram.getClass().getSimpleName() + "] + " + e.getMessage());

                    // NetworkUnreachableException is the signal that getHttpResponce catches in
                    // order to retry.
                    throw new NetworkUnreachableException(e);
                }
                else {
                    throw new ContinuableException(e);
                }
            }
        }
        catch (SocketTimeoutException e) {
            // 切断等
            closeConnection(null, null);

            throw new ContinuableException(e);
        }
        catch (InterruptedIOException e) {
            closeConnection(null, null);

            throw new ContinuableException(e);
        }
        catch (UnsupportedEncodingException e) {
            // URIのエンコードに失敗した場合等
            closeConnection(null, null);

            throw new ContinuableException(e);
        }
        catch (IOException e) {
            closeConnection(null, null);

            // Other I/O errors, including MalformedURLException from a bad base URI, are reported
            // as ContinuableException.
            throw new ContinuableException(e);
        }
        catch (CriticalException e) {
            closeConnection(null, null);

            // A CriticalException raised anywhere in the try is downgraded to
            // ContinuableException.
            throw new ContinuableException(e);
        }

        KLog.funcOut(TAG, "openHttpConnection");

        return con;
    }

    /**
     * 開いたコネクションで通信し、レスポンスのストリームを得る
     *
     * @param context
     *            コンテキスト
     * @param con
     *            開いたコネクション
     * @param telegram
     *            現在動作中のテレグラム
     * @return レスポンスのストリーム
     */
    public InputStream getHttpResponceOverConnection(Context context, HttpURLConnection con, TelegramCore telegram) throws AppException {

        // Sets timeouts and the method, writes headers and any POST body, connects, and rejects
        // non-2xx statuses. It then copies the response headers into the telegram's response
        // parameters and returns a buffered body stream, which the caller must close.
        KLog.funcIn(TAG, "getHttpResponceOverConnection");

        // キープアライブ無効
        System.setProperty("http.keepAlive", "false");

        // con is null when openHttpConnection was not called first or returned without a
        // connection. This is reported as TelegramException and is not retried.
        if (con == null) {
            // コネクションオープンが先に呼ばれていない状態
            throw new TelegramException();
        }

        InputStream bufInputStream = null;
        try {
            // The same resource value, in milliseconds, is used as both connect and read timeout.
            // The telegram's own socket timeout is only logged. A value that does not parse lands
            // in the catch below and yields null.
            final int timeout = Integer.parseInt(context.getString(R.string.net_timeout));
            KLog.i(TAG, "Connection Timeout: " + timeout);
            KLog.i(TAG, "Socket Timeout: " + telegram.getSocketTimeout());

            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            con.setDoInput(true);
            // 受信開始要求

            if (TelegramCore.HTTP_METHOD.POST == telegram.getHttpMethod()) {
                // setDoOutput must be set before getOutputStream is called below. For GET it stays
                // off.
                con.setDoOutput(true);
                // 送信開始要求
                con.setRequestMethod("POST");

            }
            else {
                con.setRequestMethod("GET");
            }

            KLog.i(TAG, "Connect Method: " + con.getRequestMethod());
            KLog.i(TAG, "Connect URI: " + con.getURL().toString());
        }
        catch (Exception e) {
            // 接続設定に失敗した場合は例外を投げずにnullを返す
            e.printStackTrace();
            // A null stream makes getXMLFromResponse raise ContinuableException. Callers of
            // getInputStream get a ConnectionSet holding the null and must check for it
            // themselves.
            return null;
        }

        try {
            // リクエストヘッダを設定
            Map<String, String> headers = telegram.getHttpRequestHeaderCore(context);
            conversionMapToHeaders(con, headers);

            // Request headers are captured before connecting, because HttpURLConnection refuses
            // getRequestProperties once connected. The debug dump uses this snapshot.
            Map<String, List<String>> beforeHeaders = con.getRequestProperties();

            String requestBody = null;
            if (TelegramCore.HTTP_METHOD.POST == telegram.getHttpMethod()) {
                // POST時のリクエストボディ
                requestBody = telegram.getHttpRequestBody(context);

                // A null or empty body writes nothing, so the POST is sent with no content. The
                // writer encodes the body in the platform default charset.
                if (requestBody != null && requestBody.length() != 0) {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
                    writer.write(requestBody);
                    writer.flush();
                    writer.close();
                }
                KLog.i(TAG, "Connect Body: " + requestBody);
            }

            TimingLogger timingLogger = KLog.startSimpleSubstanceTimingLogger("通信計測 ");
            KLog.putSimpleSubstanceTimingLogger(timingLogger, "通信開始：" + con.getURL().toString());

            // 接続
            KLog.i(TAG, "TRY CONNECT START");
            // For a POST with a body, getOutputStream has already connected, so this call then has
            // no further effect.
            con.connect();
            KLog.i(TAG, "TRY CONNECT FINISH");

            // HTTPステータスコード値を得る
            int statusCode = con.getResponseCode();
            // Only statuses 200 to 299 pass. For example, 200 and 204 continue, while 304 or 404
            // close the connection and raise TelegramException, which getHttpResponce does not
            // retry.
            if (statusCode < HttpURLConnection.HTTP_OK || HttpURLConnection.HTTP_MULT_CHOICE <= statusCode) {
                closeConnection(con, null);
                throw new TelegramException();
            }

            KLog.putSimpleSubstanceTimingLogger(timingLogger, "通信終了");
            KLog.endSimpleSubstanceTimingLogger(timingLogger);

            // The telegram's response-parameter object is filled in place. Several values for one
            // header are joined with no separator: two values 'a=1' and 'b=2' are stored as
            // 'a=1b=2'. HttpURLConnection lists the status line under a null key, and that entry
            // is copied too.
            LogicParameter param = telegram.getResponseHeaders();
            // HTTPヘッダを取得しパラメータにセットする
            Map<String, List<String>> responseHeaders = con.getHeaderFields();
            if (!responseHeaders.isEmpty()) {
                Iterator<String> it = responseHeaders.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    List<String> list = responseHeaders.get(key);
                    Iterator<String> itList = list.iterator();
                    StringBuilder sb = new StringBuilder();
                    while (itList.hasNext()) {
                        sb.append(itList.next());
                    }
                    param.put(key, sb.toString());
                }
            }

            // 文字配列を読み込み
            bufInputStream = new BufferedInputStream(con.getInputStream());
            // Only debuggable builds with a TelegramBase telegram get the body copied into a dump.
            // The stream it returns replaces the original, so the body can still be parsed
            // afterwards.
            if(KStaticInfo.isDebuggable() && telegram instanceof TelegramBase){
                bufInputStream = dumpHttpConnectionWhenDebug(context, beforeHeaders, bufInputStream, con, telegram, requestBody);
            }
            KLog.funcOut(TAG, "getHttpResponceOverConnection");
            return bufInputStream;
        }

        catch (SocketException e) {
            // Socket errors while sending or receiving follow the same one-retry rule as
            // openHttpConnection and share the same retryNum counter.
            closeConnection(con, bufInputStream);

            // リトライ
            if (!cancelflg) {
                if (RETRY_NUM > retryNum && !(telegram instanceof TelegramPostAppUsingLog)) {
                    retryNum++;
                    KLog.d("SocketException", "retry count:" + retryNum + "[" + telegram.getClass().getSimpleName() + "] + " + e.getMessage());

                    throw new NetworkUnreachableException(e);
                }
                else {
                    throw new ContinuableException(e);
                }
            }
        }
        catch (SocketTimeoutException e) {
            // 切断等
            closeConnection(con, bufInputStream);

            throw new ContinuableException(e);
        }
        catch (InterruptedIOException e) {
            closeConnection(con, bufInputStream);

            throw new ContinuableException(e);
        }
        catch (UnsupportedEncodingException e) {
            // URIのエンコードに失敗した場合等
            closeConnection(con, bufInputStream);

            throw new ContinuableException(e);
        }
        catch (IOException e) {
            closeConnection(con, bufInputStream);

            throw new ContinuableException(e);
        }

        KLog.funcOut(TAG, "getHttpResponceOverConnection");

        return bufInputStream;
    }

    /**
     * Closes the stream, then disconnects. Either argument may be null, and close failures are
     * ignored.
     */
    private void closeConnection(HttpURLConnection con, InputStream is) {
        if (is != null) {
            try {
                is.close();
            }
            catch (IOException e) {
            }
        }

        if (con != null) {
            con.disconnect();
        }
    }

    /**
     * Mapに表されるクエリストリングを取得する
     *
     * @param paramMap
     *            クエリストリングを組み立てるMap
     * @return クエリストリングを含む文字配列
     */
    public String packQueryString(Map<String, String> paramMap) throws UnsupportedEncodingException {
        // A null map yields an empty string, so the base URI is used unchanged.
        if (paramMap == null) {
            return "";
        }

        Iterator<Map.Entry<String, String>> iter = paramMap.entrySet().iterator();
        Map.Entry<String, String> entry;
        StringBuffer encodeString = new StringBuffer();
        boolean isFirst = true;

        while (iter.hasNext()) {
            entry = iter.next();
            // The separator is appended before the null check, so an entry with a null key or
            // value still leaves a bare '?' or '&'. For example, {a=null, b=2} iterated in that
            // order gives '?&b=2'.
            if (isFirst) {
                encodeString.append("?");
                isFirst = false;
            }
            else {
                encodeString.append("&");
            }
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            encodeString.append(UrlEncode(entry.getKey()));
            encodeString.append("=");
            // Keys and values are form-encoded as UTF-8, so 'a b' becomes 'a+b' and '&' becomes
            // '%26'.
            encodeString.append(UrlEncode(entry.getValue().toString()));
        }
        return encodeString.toString();
    }

    /**
     * Mapに表される配列のクエリストリングを取得する
     *
     * @param encodeString
     *            先頭に付加するクエリストリング
     * @param paramMap
     *            クエリストリングを組み立てるMap
     * @return クエリストリングを含む文字配列
     */
    public String packQueryStringArray(String encodeString, Map<String, String[]> paramMap) throws UnsupportedEncodingException {
        // Appends each array element as key[]=value after the existing query, starting with '?'
        // only when encodeString is empty. Example: '?a=1' with {ids=[3,4]} gives
        // '?a=1&ids[]=3&ids[]=4'. The '[]' suffix itself is not encoded, and an empty array adds
        // nothing for its key.
        if (paramMap == null || paramMap.isEmpty()) {
            return encodeString;
        }

        Iterator<Map.Entry<String, String[]>> iter = paramMap.entrySet().iterator();
        Map.Entry<String, String[]> entry;
        StringBuffer tmpString = new StringBuffer();
        boolean isFirst = true;
        if (!TextUtils.isEmpty(encodeString)) {
            isFirst = false;
            tmpString.append(encodeString);
        }

        while (iter.hasNext()) {
            entry = iter.next();
            for (String value : entry.getValue()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }

                if (isFirst) {
                    tmpString.append("?");
                    isFirst = false;
                }
                else {
                    tmpString.append("&");
                }
                tmpString.append(UrlEncode(entry.getKey()) + "[]");
                tmpString.append("=");
                tmpString.append(UrlEncode(value));
            }
        }

        return tmpString.toString();
    }

    /**
     * urlエンコードする
     *
     * @param param
     */
    public String UrlEncode(String param) throws UnsupportedEncodingException {
        // UTF-8 support is required of every Java platform, so the declared
        // UnsupportedEncodingException is there only because URLEncoder.encode declares it.
        return URLEncoder.encode(param, "UTF-8");
    }

    /**
     * Builds a debug text record of the request and the response. The request part has the method,
     * URI, POST body and the headers captured before connecting. The response part has the status,
     * headers, length, encoding, type and body. The record is logged in chunks under a random tag
     * and written to a dated file on external storage. The stream is then rewound so the caller
     * can parse the body from its start. Any throwable is printed, and the stream is returned as
     * is, possibly partly read.
     */
    public InputStream dumpHttpConnectionWhenDebug(Context context, Map<String, List<String>> beforeHeaders, InputStream bufInputStream, HttpURLConnection con, TelegramCore telegram,
            String requestBody) {
        KLog.funcIn(TAG, "dumpHttpConnectionWhenDebug");
        try {
            if (KStaticInfo.isDebuggable()) {
                // デバッグ時はレスポンス内容を出力
                Random rnd = new Random();
                // The tag ranges from 0000 to 0999 and only groups this dump's log lines. Two
                // calls can draw the same tag.
                String randStr = String.format("%04d", rnd.nextInt(1000));
                GregorianCalendar calendar = new GregorianCalendar();

                // The name holds only the date, so every dump from the same day targets the same
                // file path.
                SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");

                String conDate = dataFormat.format(calendar.getTime());

                StringBuffer httpConnectionDump = new StringBuffer(24 * 1024); // 24KB
                httpConnectionDump.append("========== HTTP REQUEST  ===================================\n");
                httpConnectionDump.append("ProtocolMethod              : ");
                httpConnectionDump.append(con.getRequestMethod());
                httpConnectionDump.append("\n");

                httpConnectionDump.append("ACCESS URI                  : ");
                httpConnectionDump.append(con.getURL().toString());
                httpConnectionDump.append("\n");

                if (TelegramCore.HTTP_METHOD.POST == telegram.getHttpMethod()) {
                    httpConnectionDump.append("REQUEST BODY ----------------\n");
                    httpConnectionDump.append("\t");
                    if (requestBody != null) {
                        // Form fields separated by '&' are put on separate tab-indented lines,
                        // e.g. 'a=1&b=2' becomes 'a=1', newline, tab, 'b=2'.
                        requestBody = requestBody.replaceAll("&", "\n\t");
                        httpConnectionDump.append(requestBody);
                    }
                    httpConnectionDump.append("\n---------------- REQUEST BODY\n");
                }

                KLog.i("HTTPREQUEST", "===== HTTP REQUEST =====");
                KLog.i("HTTPREQUEST", "[ACCESS URI]");
                KLog.i("HTTPREQUEST", con.getURL().toString());
                KLog.i("HTTPREQUEST", "[HTTP HEADERS]");
                
                // Each header value gets its own line, but only the first value follows the 'HTTP
                // HEADER[key]' label. The request values are also sent to the log one per call.
                for (Iterator<String> beforeHeaderIterator = beforeHeaders.keySet().iterator(); beforeHeaderIterator.hasNext();) {
                    String key = beforeHeaderIterator.next();
                    List<String> headList = beforeHeaders.get(key);
                    httpConnectionDump.append("HTTP HEADER[");
                    httpConnectionDump.append(key);
                    httpConnectionDump.append("]              : ");
                    for (Iterator<String> head = headList.iterator(); head.hasNext();) {
                        String val = head.next();
                        httpConnectionDump.append(val);
                        httpConnectionDump.append("\n");
                        KLog.i("HTTPREQUEST", val); 
                    }
                }

                httpConnectionDump.append("========== HTTP RESPONSE ===================================\n");
                httpConnectionDump.append("ProtocolMethod              : ");
                httpConnectionDump.append(con.getRequestMethod());
                httpConnectionDump.append("\n");

                httpConnectionDump.append("StatusCode                  : ");
                httpConnectionDump.append(con.getResponseCode());
                httpConnectionDump.append("\n");

                Map<String, List<String>> afterHeaders = con.getHeaderFields();

                for (Iterator<String> filedsIterator = afterHeaders.keySet().iterator(); filedsIterator.hasNext();) {
                    String key = filedsIterator.next();
                    List<String> headList = afterHeaders.get(key);
                    httpConnectionDump.append("HTTP HEADER[");
                    httpConnectionDump.append(key);
                    httpConnectionDump.append("]              : ");
                    for (Iterator<String> head = headList.iterator(); head.hasNext();) {
                        String val = head.next();
                        httpConnectionDump.append(val);
                        httpConnectionDump.append("\n");
                        KLog.i("HTTPRESPONSE", val);
                    }
                }

                httpConnectionDump.append("ContentLength               : ");
                httpConnectionDump.append(con.getContentLength());
                httpConnectionDump.append("\n");

                if (con.getContentEncoding() != null) {
                    httpConnectionDump.append("ContentEncoding             : ");
                    httpConnectionDump.append(con.getContentEncoding());
                    httpConnectionDump.append("\n");
                }

                if (con.getContentType() != null) {
                    httpConnectionDump.append("ContentType                 : ");
                    httpConnectionDump.append(con.getContentType());
                    httpConnectionDump.append("\n");
                }

                httpConnectionDump.append("========== RESPONSE BODY ===================================\n");

                char charBuffer[] = new char[24 * 1024]; // 24KB

                // マーク
                int markSize;
                int markDefaultSize = (24 * 1024) + (24 * 1024);
                markSize = markDefaultSize;

                // The mark sits at the first body byte. The restart inside the loop and the final
                // reset below both return to it.
                bufInputStream.mark(Integer.MAX_VALUE);

                // The body is decoded as UTF-8 whatever charset the response's content type names.
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(bufInputStream, "UTF-8"));

                // 24kB
                int readSize = 24 * 1024;

                StringBuilder httpBodyBuffer = new StringBuilder();
                int currentRead;

                int svgSize = 0;

                while (true) {
                    // Each pass reads up to 24576 characters, and svgSize counts the characters
                    // appended since the last restart.
                    if ((currentRead = bufReader.read(charBuffer, 0, readSize)) != -1) {
                        svgSize += currentRead;

                        httpBodyBuffer.append(charBuffer, 0, currentRead);
                        Arrays.fill(charBuffer, (char) 0x00);
                        if ((svgSize + readSize) >= markSize) {
                            // キャパシティ不足のため、マークを広げて読み直す
                            markSize *= 2;
                            // Reading restarts whenever the characters read plus one more full
                            // chunk reach the mark limit. With a 24576-char first read, 24576 +
                            // 24576 = 49152 reaches the starting limit of 49152, so the limit
                            // doubles to 98304 and the body is read again from the mark. Without
                            // this, reset() could fail once the stream reads past the mark limit.
                            // The stream mark itself has no byte limit, so reset() succeeds
                            // however many bytes the reader has consumed.
                            bufInputStream.reset();
                            bufInputStream.mark(Integer.MAX_VALUE);

                            // The text gathered so far is dropped and the count restarted, so
                            // after the rewind the buffer holds only the re-read body.
                            httpBodyBuffer = new StringBuilder();
                            svgSize = 0;
                        }
                    }
                    else {
                        break;
                    }
                }
                httpConnectionDump.append(httpBodyBuffer);
                KLog.d(randStr, "#########################################");
                // The dump is split on newlines so that outputTelegramLog can number and chunk it.
                outputTelegramLog(randStr, httpConnectionDump.toString().split("\n"));

                // The dump is written to a fixed path under /sdcard/market, with the yyyyMMdd
                // string in the file name.
                KFileUtil.dumpHttpData(context, "/sdcard/market/con_" + conDate + ".txt", httpConnectionDump.toString());

                // Rewinding here makes the returned stream start again at the first body byte for
                // the XML parser.
                bufInputStream.reset();
                return bufInputStream;
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        KLog.funcOut(TAG, "dumpHttpConnectionWhenDebug");

        return bufInputStream;
    }

    /**
     * 通信ログ出力 50行ごと
     */
    private void outputTelegramLog(String randStr, String[] dumpSrc) {
        int count = 0;
        for (int lineNo = 0; lineNo < dumpSrc.length;) {
            StringBuffer line = new StringBuffer();
            line.append("\n");
            for (count = 0; lineNo < dumpSrc.length && count < 50; lineNo++) {
                line.append("RAND:" + randStr + " LINE:" + String.format("%04d", (lineNo + 1)) + " " + dumpSrc[lineNo]);
                line.append("\n");
                count++;

                if (line.length() > 3000) {
                    // Needed because break skips the for loop's own increment. Without it, the
                    // line just appended would be logged again at the start of the next chunk.
                    lineNo++;
                    break;
                }
            }

            KLog.d(randStr, line.toString());
        }
    }

    /**
     * MapにキーとしてセットされたHTTPヘッダを送信ヘッダとして設定する
     *
     * @param con
     * @param params
     */
    private void conversionMapToHeaders(HttpURLConnection con, Map<String, String> params) {
        // A null map adds no headers. setRequestProperty replaces any earlier value for the same
        // key, so later map entries win.
        if (params == null) {
            return;
        }

        Map.Entry<String, String> entry;
        int index = 0;
        for (Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            con.setRequestProperty(entry.getKey(), entry.getValue());
            KLog.v(TAG, "HttpHeader[" + index + "]: " +  entry.getKey() + ", " + entry.getValue());
            index++;

        }

        KLog.funcIn(TAG, "createHeader");
    }

    private void clearRetryNum() {
        retryNum = 0;
    }

    /**
     * レスポンスのマーケット認証情報が保持しているものと異なるか
     *
     * @param pub
     * @return needsPostMarketAuth
     */
    protected boolean needsPostMarketAuth(XRoot pub) {

        // True only when the response carries a non-empty market value that differs from the ID
        // held by ProtectedDataManager. A missing auth element or an empty value means there is
        // nothing to save.
        if (pub == null || pub.auth == null || TextUtils.isEmpty(pub.auth.market)) {
            return false;
        }

        String currentKey = ProtectedDataManager.getInstance().getAuOneId();
        if (pub.auth.market.equals(currentKey)) {
            return false;
        }
        return true;
    }

    /**
     * POST Market Auth when getAuth tag presents in response
     *
     * @param context
     *            context
     * @param pub
     */
    protected void postMarketAuth(Context context, XRoot pub) throws AppException {
        // Registers the response's market auth with the server through a separate
        // getXMLOverConnection call. The value and token are stored locally only when that request
        // returns result code 0, and the request is marked silent when a system ID is present.
        KLog.beginProcess("PostMarketAuth",null);
        String marketAuth = pub.auth.market;
        String auoneId = pub.auth.system_auone_id;
        String auoneToken = pub.auth.auone_token;

        LogicParameter param = new LogicParameter();
        param.put("KEY_MARKET", marketAuth);
        if (!TextUtils.isEmpty(auoneId)) {
            param.put("KEY_SYS_AUONE_ID", auoneId);
            param.isSilentMode = true;
        }

        TelegramPostMarketAuth telegramPostMarketAuth = new TelegramPostMarketAuth(context, param);
        XRoot postMarketAuthResPub = getXMLOverConnection(context, telegramPostMarketAuth);
        if (postMarketAuthResPub != null
        && postMarketAuthResPub.result != null
        && postMarketAuthResPub.result.code == 0) {

            // A failure to save the token is only printed, and the market auth stays saved.
            MarketAuthManager.saveMarketAuth(context, marketAuth);
            try {
                LoginUtils.saveAuOneToken(context, auoneToken);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        KLog.endProcess("PostMarketAuth",null);
    }

    /**
     * レスポンスに含まれる認証情報を保存する
     *
     * @param context context
     * @param pub
     */
    protected void saveMarketAuth(Context context, XRoot pub) throws AppException {
        // When needPostMarketAuth is set, the value goes through the server first via
        // postMarketAuth. Otherwise the market value and token from the response are stored
        // directly.
        KLog.beginProcess("SaveMarketAuth",null);

        // マーケットAuthトークンが別途払い出しされる場合
        if (needPostMarketAuth) {
            postMarketAuth(context, pub);
            return;
        }

        String marketAuth = pub.auth.market;
        String auoneToken = pub.auth.auone_token;
        MarketAuthManager.saveMarketAuth(context, marketAuth);
        try {
            LoginUtils.saveAuOneToken(context,auoneToken);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        KLog.endProcess("SaveMarketAuth",null);
    }

    /**
     * 有料アイテム認証用
     *
     * @param context
     * @param marketauth
     * @throws AppException
     */
    public void postMarketAuthForBuyItem(Context context, String marketauth) throws AppException {
        // An empty value sends nothing. Unlike postMarketAuth, this path never saves a token and
        // never marks the request silent.
        if (TextUtils.isEmpty(marketauth)) {
            return;
        }
        // マーケット認証情報を登録
        LogicParameter param = new LogicParameter();
        param.put("KEY_MARKET", marketauth);

        TelegramPostMarketAuth telegramPostMarketAuth = new TelegramPostMarketAuth(context, param);
        XRoot postMarketAuthResPub = getXMLOverConnection(context, telegramPostMarketAuth);
        if (postMarketAuthResPub != null && postMarketAuthResPub.result != null && postMarketAuthResPub.result.code == 0) {
            MarketAuthManager.saveMarketAuth(context, marketauth);
        }
    }

    /**
     * 認証情報を取得して保存し、タグを除去した文字列を返す
     *
     * @param srcXml 【必須】元となるXMLデータ
     * @param context
     * @return 元となるXMLデータから認証情報を取り除いたもの
     */
    public String trimmingAndSaveAuthTag(String srcXml, Context context) throws AppException {
        // Works on the raw text, not a parsed tree. It saves the text between the first <market>
        // and </market> (+8 skips the opening tag), then the text between the <auone_token> tags
        // (+13), then cuts from <auth> through </auth> (+7). Each step has its own catch, so an
        // absent closing tag, which makes substring throw, skips only that step; AppException from
        // the save is swallowed the same way. Example:
        // '<r><auth><market>m</market></auth><x/></r>' saves 'm' and returns '<r><x/></r>'.
        try {
            int startPoint = srcXml.indexOf("<market>") + 8;
            int endPoint = srcXml.indexOf("</market>");
            saveMarketAuthForBuyItem(context, srcXml.substring(startPoint, endPoint));
        }
        catch (Exception e) {
        }
        try {
            int startPoint = srcXml.indexOf("<auone_token>") + 13;
            int endPoint = srcXml.indexOf("</auone_token>");
            LoginUtils.saveAuOneToken(context, srcXml.substring(startPoint, endPoint));
        }
        catch (Exception e) {
        }
        try {
            // remove the auth part from the return string
            int startPoint = srcXml.indexOf("<auth>");
            int endPoint = srcXml.indexOf("</auth>") + 7;
            // String.replace removes every copy of that auth block text, not only the first one.
            srcXml = srcXml.replace(srcXml.substring(startPoint, endPoint), "");
        }
        catch (Exception e) {
        }

        return srcXml;
    }

    /**
     * 認証情報を取得して保存し、CP側に渡すCPステージでは不要なタグを除去した文字列を返す
     *
     * @param srcXml 【必須】元となるXMLデータ
     * @param context
     * @return 元となるXMLデータから認証情報、CP側に渡すCPステージでは不要なタグを除去したもの
     */
    public String getCpAppReturnXml(String srcXml, Context context) throws AppException {
        // After the auth handling, removes the first specified_id_flg element and then the first
        // item_result element by the same start and end text search. Each removal is skipped when
        // the search makes substring throw, and replace removes any identical copies as well.
        String resultXmlText = trimmingAndSaveAuthTag(srcXml, context);

        try {
            final String KEY_SPECIFIED_ID_FLG_START = "<specified_id_flg>";
            final String KEY_SPECIFIED_ID_FLG_END = "</specified_id_flg>";
            int startPoint = resultXmlText.indexOf(KEY_SPECIFIED_ID_FLG_START);
            int endPoint = resultXmlText.indexOf(KEY_SPECIFIED_ID_FLG_END) + KEY_SPECIFIED_ID_FLG_END.length();
            resultXmlText = resultXmlText.replace(resultXmlText.substring(startPoint, endPoint), "");
        }
        catch (Exception e) {
        }
        try {
            final String KEY_ITEM_RESULT_START = "<item_result>";
            final String KEY_ITEM_RESULT_END = "</item_result>";
            int startPoint = resultXmlText.indexOf(KEY_ITEM_RESULT_START);
            int endPoint = resultXmlText.indexOf(KEY_ITEM_RESULT_END) + KEY_ITEM_RESULT_END.length();
            resultXmlText = resultXmlText.replace(resultXmlText.substring(startPoint, endPoint), "");
        }
        catch (Exception e) {
        }

        return resultXmlText;
    }


    /**
     * 認証情報を保存する
     *
     * @param context
     * @param marketauth
     * @throws AppException
     */
    public void saveMarketAuthForBuyItem(Context context, String marketauth) throws AppException {
        // マーケットAuthトークンが別途払い出しされる場合
        if (needPostMarketAuth) {
            // With needPostMarketAuth set, the empty-value check happens inside
            // postMarketAuthForBuyItem. Otherwise only a non-empty value is stored directly.
            postMarketAuthForBuyItem(context, marketauth);
            return;
        }

        if (TextUtils.isEmpty(marketauth)) {
            return;
        }
        MarketAuthManager.saveMarketAuth(context, marketauth);
    }

    /**
     * MarketAuthを無効にする
     * <p>
     * 「認証情報を保存する」と同じロジック（MarketAuthManager.saveMarketAuth）を使用するが、 nullを渡す
     * </p>
     */
    protected void clearMarketAuth(Context context) {
        MarketAuthManager.saveMarketAuth(context, null);
        KLog.d(TAG,"MarketAuth removed.");
    }

    /**
     * 認証情報がなくサーバーにアクセスし、サーバーからエラーを受け取った場合。
     * @param pub
     * @return MarketAuthを無効にする理由があるか？ true = ある
     */
    private boolean hasAuthError(XRoot pub) {
        // True for result codes 533, 588 and -1, and also whenever the result or its messages are
        // missing. For example, code 0 with messages present gives false, while a response with no
        // result element gives true.
        if (pub != null && pub.result != null && pub.result.messages != null) {
            if(pub.result.code == 533
            || pub.result.code == 588
            || pub.result.code == -1) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * XMLに繋がれたサーバーからのレスポンスがエラーか正常かを判別する。
     * @param pub
     * @param telegram [エラー時のログ出力用]
     * @throws TelegramException
     */
    public void checkXmlResponse(XRoot pub, TelegramBase telegram) throws TelegramException {
        // Passes only when the result and its messages exist and the code is 0. Code -1 throws a
        // plain exception before any messages are joined. Any other nonzero code carries the
        // server code, and its messages joined with newlines become the text, e.g. code 7 with
        // messages 'A' and 'B' gives text 'A', newline, 'B'.
        if (pub != null && pub.result != null && pub.result.messages != null) {
            if(pub.result.code == -1){
                TelegramException ex = new TelegramException();
                throw ex;
            }
            if (pub.result.code != 0) {
                TelegramException ex = null;
                if (!pub.result.messages.messages.isEmpty()) {
                    StringBuffer sb = new StringBuffer();
                    boolean isFirst = true;

                    for (Iterator<String> it = pub.result.messages.messages.iterator(); it.hasNext();) {
                        if (isFirst) {
                            isFirst = false;
                        }
                        else {
                            sb.append("\n");
                        }
                        sb.append(it.next());
                    }
                    ex = new TelegramException(sb.toString());
                }
                else {
                    ex = new TelegramException();
                }

                ex.serverResultCode = pub.result.code;

                // 認証エラー時は認証情報を再取得する
                if (ex != null && 502 == ex.serverResultCode) {
                    if(KStaticInfo.isDebuggable() && telegram != null){
                        telegram.outPutLogParam();
                    }

                    refreshAuth();
                }

                // CCAコードを設定
                if(!TextUtils.isEmpty(pub.result.cca_code)){
                    ex.cocoaCode = pub.result.cca_code;
                }

                throw ex;
            }
        }
        else {
            TelegramException ex = new TelegramException();

            throw ex;
        }
    }

    /**
     * 認証情報を再取得する
     */
    public static void refreshAuth(){
        // Runs on the calling thread. It clears the saved market auth, then fetches version info
        // through CheckVersion. On result code 0 it calls deleteDefaultFile and writes the
        // consumer key and secret. A null App instance, a failed request or a nonzero code returns
        // early.
        KLog.beginProcess(TAG, "refreshAuth");
        App context = App.getInstance();
        if(context == null){
            KLog.d(TAG,"context is null");
            return;
        }

        MarketAuthManager marketAuthManager = new MarketAuthManager();
        marketAuthManager.initialize(context);
        // The stored market auth is cleared before the version check, so it stays cleared even
        // when the check fails.
        marketAuthManager.saveMarketAuth(null, 0L);
        KSLUtil ksl = new KSLUtil(context);

        VersionInfo versionInfo = null;

        try{
            KLog.debug(TAG, "CheckVersion");
            CheckVersion checkVersion = new CheckVersion();
            checkVersion.setIsRefreshAuth(false);
            versionInfo = checkVersion.getResponse(context);

        }
        catch(AppException ae){
            KLog.debug(TAG, "refreshAuth:" + ae.getMessage());
            return;
        }

        if(versionInfo.resultCode != 0){
            return;
        }

        try {
            //データをすべて削除する
            ksl.deleteDefaultFile();

            //CP情報を保存
            ksl.writeToKsfHashMapSimple("KEY_CP_KEY"    , versionInfo.market_consumer_key);
            ksl.writeToKsfHashMapSimple("KEY_CP_SECRET" , versionInfo.market_consumer_secret);
        }
        catch (OutOfMemoryError e) {
            // Errors during the rewrite are only logged. deleteDefaultFile may already have run,
            // so the stored key and secret can be left absent.
            KLog.debug(TAG, "refreshAuth:" + e.getMessage());
        }
        catch (InsufficientStorageException e) {
            KLog.debug(TAG, "refreshAuth:" + e.getMessage());
        }
        catch (NullPointerException e) {
            KLog.debug(TAG, "refreshAuth:" + e.getMessage());
        }
        catch (IOException e) {
            KLog.debug(TAG, "refreshAuth:" + e.getMessage());
        }
        KLog.endProcess(TAG, "refreshAuth");
    }

    /**
     * 設定されたUriパスに応じてAssetsのファイルを取得する
     * @param context
     * @param urlPath
     * @return
     */
    private InputStream getStubFileStream(Context context, String urlPath){

        String assetsPath = null;
        try {
            assetsPath = urlPath.replace(USE_STAB_SCHEME, "");
            return context.getAssets().open(assetsPath);
        }catch (IOException e) {
            return null;
        }
    }

    /**
     * Pairs a connection with its response stream so that one disconnect call releases both.
     * getHttpResponce fills it, and getXMLOverConnection, or whoever called getInputStream,
     * releases it.
     */
    public static class ConnectionSet {
        HttpURLConnection mConnection;
        InputStream mInputStream;

        public ConnectionSet() {
        }

        public void setConnection(HttpURLConnection con) {
            mConnection = con;
        }

        public void setInputStream(InputStream is) {
            mInputStream = is;
        }

        /**
         * Closes the stream first and then disconnects. Either may be unset and close errors are
         * ignored, so a partly filled set can be released.
         */
        public void disconnect() {
            if ( mInputStream != null ) {
                try {
                    mInputStream.close();
                }catch (IOException e) {
                    //無視
                }
            }
            if ( mConnection != null ) {
                mConnection.disconnect( );
            }
        }

        public HttpURLConnection getConnection() {
            return mConnection;
        }

        public InputStream getInputStream() {
            return mInputStream;
        }
    }

}
