/*
 * Builds the browser URLs for an OpenID Connect authorization-code login with PKCE and keeps the
 * values needed to finish it. One eagerly created shared instance holds the state.
 * getOidcAuthzAuReqUrl makes a fresh state, nonce and code verifier, saves them with the client ID
 * and redirect URI in ParamFor13i, and joins them onto the stored authorization endpoint. The
 * public URL getters wrap or extend that URL for the default, another-ID and ID-registration
 * flows. setAuthorizationEndpoint must run before any getter, and isValidState only matches the
 * state from the most recent URL build.
 */
package com.lanretix.android.ast.client.login.oidc;

import android.content.Context;
import android.util.Base64;

import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.login.LoginManager;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestWorker;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

//OIDC認証制御
public class OidcParam {

    /**
     * Created when the class loads, so every caller shares one set of request and response fields.
     */
    private static OidcParam mInstance = new OidcParam();

    //レスポンスタイプ(認証コードフロー) code / token
    private final static String PARAM_VALUE_RESPONSE_TYPE	= "code";

    //スコープ
    private static final String PARAM_VALUE_SCOPE = "openid%20ast_token_issue";

    //PKCEのcode_challenge_method
    private static final String PARAM_VALUE_CODE_CHALLENGE_METHOD = "S256";

    //認可リクエストパラメータ cocoa_param値
    private static final String PARAM_VALUE_COCOA_PARAM = "atloginseqoff_true";

    //パラメータ名　認可サーバのエンドポイント
    public final static String PARAM_NAME_AUTHORIZATION_ENDPOINT = "authorization_endpoint";
    //パラメータ名　クライアントID
    private final static String PARAM_NAME_CLIENT_ID = "client_id";
    //パラメータ名　レスポンスタイプ(認証コードフロー) code / token
    private final static String PARAM_NAME_RESPONSE_TYPE	= "response_type";
    //パラメータ名　リダイレクトURI
    private final static String PARAM_NAME_REDIRECT_URI	= "redirect_uri";
    //パラメータ名　スコープ
    private final static String PARAM_NAME_SCOPE = "scope";
    //パラメータ名　セッションに関連付けをするための文字列
    private final static String PARAM_NAME_STATE	= "state";

    //パラメータ名　code_challenge
    private final static String PARAM_NAME_CODE_CHALLENGE = "code_challenge";
    //パラメータ名　code_challenge_method
    private final static String PARAM_NAME_CODE_CHALLENGE_METHOD = "code_challenge_method";

    //パラメータ名 nonce
    private final static String PARAM_NAME_NONCE = "nonce";

    //パラメータ名 targeturl
    private static final String PARAM_NAME_TARGETURL_PARAM = "targeturl=";

    //nonceの長さ
    private static final int NONCE_LENGTH = 16;
    //CodeVerifierの生成に使う
    private static final int DEFAULT_CODE_VERIFIER_ENTROPY = 64;
    //CodeVerifierのMin
    private static final int MIN_CODE_VERIFIER_ENTROPY = 32;
    //CodeVerifierのMax
    private static final int MAX_CODE_VERIFIER_ENTROPY = 96;

    //認可リクエストパラメータ cocoa_param名
    private static final String PARAM_NAME_COCOA_PARAM = "cocoa_param";

    //CodeVerifierのoptionsの値
    private static final int PKCE_BASE64_ENCODE_SETTINGS = android.util.Base64.NO_PADDING
            | android.util.Base64.NO_WRAP
            | android.util.Base64.URL_SAFE;

    //文字列
    private static final String SEPARATOR = "&";
    /**
     * Joins a parameter name to its value while the authorization URL is assembled.
     */
    private static final String EQUAL = "=";
    /**
     * Kept in percent-encoded form because it is placed straight into URL text; once a whole URL
     * is passed through URLEncoder, it becomes "%2520".
     */
    private static final String SPACE = "%20";

    //値のcharset(今は"ISO_8859_1")
    private static final String CHARSET_NAME = "ISO_8859_1";
    //ハッシュタイプ(今はSHA256)
    private static final String HASH_TYPE = "SHA-256";
    // state, nonceに使う
    private static final byte[] VALID_CHARACTERS
            = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + "0123456879").getBytes();
    // code_verifierに使う文字列
    private static final byte[] VALID_CHARACTERS2
            = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + "0123456879" + "_-~.").getBytes();

    //OIDC UserAgent id scheme
    private static final String SCHEME_PREFIX = "control-auoneidsetting";
    private static final String SCHEME_HOST = "ast.lanretix.com";
    private static final String SCHEME_PATH = "/oidc";

    //OPメタデータURLのhttpsプレフィクス
    private static final String OP_METADATA_AU_REQ = "https://oa.connect.auone.jp/net/id/hny_oidc_rt_net/.well-known/openid-configuration";
    private static final String OP_METADATA_AU_REQ_K1 = "https://test.oa.connect.auone.jp/net/id/hny_oidc_rt_net/.well-known/openid-configuration";
    private static final String OP_METADATA_AU_REQ_K3 = "https://test.oa.connect.auone.jp/net/id/k3_hny_oidc_rt_net/.well-known/openid-configuration";

    //UOneID OP 認可リクエストURLのhttpsプレフィクス
    private static final String AUTHZ_AU_REQ_PREFIX = "https://connect.auone.jp/net/vw/cca_lg_eu_net/logoutseq?targeturl=";
    private static final String AUTHZ_AU_REQ_PREFIX_K1 = "https://test.connect.auone.jp/net/vw/cca_lg_eu_net/logoutseq?targeturl=";
    private static final String AUTHZ_AU_REQ_PREFIX_K3 = "https://test.connect.auone.jp/net/vw/k3_cca_lg_eu_net/logoutseq?targeturl=";

    // ID登録
    private static final String AUTHZ_AU_REQ_REGISTER_ID_PREFIX = "https://connect.auone.jp/net/vw/cca_eu_net/cca?ID=ENET0510";
    private static final String AUTHZ_AU_REQ_REGISTER_ID_PREFIX_K1 = "https://test.connect.auone.jp/net/vw/cca_eu_net/cca?ID=ENET0510";
    private static final String AUTHZ_AU_REQ_REGISTER_ID_PREFIX_K3 = "https://test.connect.auone.jp/net/vw/k3_cca_eu_net/cca?ID=ENET0510";

    public final static String OIDC_ERROR_ACCESS_DENIED = "HNY31004";
    public static final String OIDC_ERROR_INTERNAL_ERROR = "InternalError";

    /**
     * Read as the start of the authorization URL; a null value would be joined as the text "null".
     */
    private String mAuthorizationEndpoint; //OpMetadataのAuthZ Endpoint
    /**
     * Overwritten with new values on every authorization URL build, so it always holds the latest
     * request's values.
     */
    private ParamFor13i mParamFor13i = new ParamFor13i(); //n13i接続に必要なパラメータ

    /**
     * Starts as NONE, so isRequestOperationLinkIdToContract returns false until
     * setRequestOperation is called.
     */
    private NativeAPIRequestWorker.RequestOperation mRequestOperation = NativeAPIRequestWorker.RequestOperation.NONE;

    // OIDC呼び出し時 true、OIDC無し false
    private boolean mIsSchemeFromOidc = false;

    // OIDCへの追加パラメータ
    private String mOidcExtraParam = null;

    //id登録の場合の追加パラメータのURI部分
    private String mOidcExtraParamRegistrationUrl = null;
    //id登録の場合の追加パラメータのPrm部分
    private String mOidcExtraParamRegistrationVal = null;

    // n13iからもどる時のパラメータ
    private SchemeParamFor13i mSchemeParamFor13i = new SchemeParamFor13i();

    public static OidcParam getInstance() {
        return mInstance;
    }

    private OidcParam() {
    }

    /**
     * Records whether the current flow came from OIDC; this class only stores the flag for other
     * code to read.
     */
    public void setIsSchemaFromOidc(boolean isFromOidc) {
        mIsSchemeFromOidc = isFromOidc;
    }

    public boolean isSchemaFromOidc() {
        return mIsSchemeFromOidc;
    }

    /**
     * Appended after "%20" to the end of the authorization URL by addOidcExtraParam, in the
     * default and another-ID flows only.
     */
    public void setOidcExtraParam(String extraParam) {
        mOidcExtraParam = extraParam;
    }

    /**
     * When valid, replaces the built-in registration prefix in getOidcAuthzAuReqUrlForRegisterId,
     * but only if its host passes the domain check there.
     */
    public void setOidcExtraParamRegistrationUrl(String extraParamRegistrationUrl) {
        mOidcExtraParamRegistrationUrl = extraParamRegistrationUrl;
    }

    /**
     * Appended after "%20" to the registration URL, and only when a registration URL is also set.
     */
    public void setOidcExtraParamRegistrationVal(String extraParamRegistrationVal) {
        mOidcExtraParamRegistrationVal = extraParamRegistrationVal;
    }

    //認可リクエストのパラメータを保存
    private void setParamFor13i(String codeVerifier, String nonce, String state, String clientId, String redirectUri) {
        // Saved so that the token exchange and response checks can read the same verifier, nonce,
        // state and redirect URI later.
        mParamFor13i.codeVerifier = codeVerifier;
        mParamFor13i.nonce = nonce;
        mParamFor13i.state = state;
        mParamFor13i.clientId = clientId;
        mParamFor13i.redirectUri = redirectUri;
    }

    //n13iパラメータ（設定す値)
    public class ParamFor13i {
        //クライアントID
        public String clientId;
        //リダイレクトURI
        public String redirectUri;

        //セッションに関連付け
        public String state;
        //認可要求とトークンとの紐付け
        public String nonce;
        //認証コードの盗用対策
        public String codeVerifier;
    }

    //n13iパラメータ(帰りの時に保存するもの)
    public class SchemeParamFor13i {
        //認可コード
        public String authzResCode;
        //ステータス値
        public String authzResStat;
        //エラー結果
        public String errorDescription;
    }

    public ParamFor13i getParamFor13i() {
        return mParamFor13i;
    }

    /**
     * Overwrites all three response fields at once; arguments passed as null clear earlier values.
     */
    public void setSchemeParamFor13i(String authzResCode, String authzResStat, String errorDescription)  {
        mSchemeParamFor13i.authzResCode = authzResCode;
        mSchemeParamFor13i.authzResStat = authzResStat;
        mSchemeParamFor13i.errorDescription = errorDescription;
    }

    public SchemeParamFor13i getSchemeParamFor13i() {
        return mSchemeParamFor13i;
    }

    /**
     * Build mode picks the metadata URL: null, empty or "release" gives the production one,
     * "test_k1" gives K1, and any other value, such as "debug", falls through to K3.
     */
    public static String getOidcOpMetadataAuReqUrl(Context context) {

        String mode = LoginManager.getBuildMode(context);

        if (!Util.isStringValid(mode) || mode.equals("release")) {
            return OP_METADATA_AU_REQ;
        } else if (mode.equals("test_k1")) {
            return OP_METADATA_AU_REQ_K1;
        } else {
            return OP_METADATA_AU_REQ_K3;
        }
    }

    /**
     * Uses the same mode rules as the metadata URL; each returned prefix ends in "targeturl=", so
     * the encoded URL can be added straight after it.
     */
    private static String getOidcAuthzAuReqPrefixUrl(Context context) {

        String mode = LoginManager.getBuildMode(context);

        if (!Util.isStringValid(mode) || mode.equals("release")) {
            return AUTHZ_AU_REQ_PREFIX;
        } else if (mode.equals("test_k1")) {
            return AUTHZ_AU_REQ_PREFIX_K1;
        } else {
            return AUTHZ_AU_REQ_PREFIX_K3;
        }
    }

    /**
     * Uses the same mode rules; the caller adds "&targeturl=" after the prefix because these
     * prefixes already carry a query.
     */
    private static String getOidcAuthzAuReqRegisterIdPrefixUrl(Context context) {

        String mode = LoginManager.getBuildMode(context);

        if (!Util.isStringValid(mode) || mode.equals("release")) {
            return AUTHZ_AU_REQ_REGISTER_ID_PREFIX;
        } else if (mode.equals("test_k1")) {
            return AUTHZ_AU_REQ_REGISTER_ID_PREFIX_K1;
        } else {
            return AUTHZ_AU_REQ_REGISTER_ID_PREFIX_K3;
        }
    }

    public void setAuthorizationEndpoint(String authorizationEndpoint) {
        mAuthorizationEndpoint = authorizationEndpoint;
    }

    /**
     * Returns false for a null or empty state, and otherwise compares only with the state from the
     * last build, so building a second URL makes the first state fail.
     */
    public boolean isValidState(String state) {
        if (!Util.isStringValid(state)) {
            return false;
        }
        return state.equals(mParamFor13i.state);
    }

    // ホストが指定ドメインそのものか、そのサブドメインかを判定
    private static boolean isHostInDomain(String host, String domain) {
        // The leading dot keeps look-alike hosts out: for domain "auone.jp", "x.auone.jp" matches
        // but "xauone.jp" does not.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Each call builds a new authorization URL and so replaces the saved state, nonce and
     * verifier.
     */
    public String getOidcAuthzAuReqUrlForRegisterId(Context context) {
        String authzUneidUrl = getOidcAuthzAuReqUrl(context);
        if (!Util.isStringValid(authzUneidUrl)) {
            return null;
        }

        try {
            if (Util.isStringValid(mOidcExtraParamRegistrationUrl)) {
                // A string that java.net.URL cannot parse raises MalformedURLException, which the
                // catch below turns into null.
                URL url = new URL(mOidcExtraParamRegistrationUrl);
                if (isHostInDomain(url.getHost(), "auone.jp") || isHostInDomain(url.getHost(), "au.com")) {
                    // The target parameter is joined straight onto the given URL with no
                    // separator, so that URL must already end where "targeturl=" can follow.
                    String authUrl = mOidcExtraParamRegistrationUrl + PARAM_NAME_TARGETURL_PARAM + URLEncoder.encode(authzUneidUrl, "UTF-8");
                    if (Util.isStringValid(mOidcExtraParamRegistrationVal)) {
                        authUrl += SPACE + mOidcExtraParamRegistrationVal;
                    }
                    return authUrl;
                } else {
                    // A host outside both domains gives null rather than using the built-in
                    // prefix.
                    return null;
                }
            } else {
                // With no custom URL, the mode-based prefix is used, and the extra parameter from
                // setOidcExtraParam is never added here.
                return getOidcAuthzAuReqRegisterIdPrefixUrl(context) + SEPARATOR + PARAM_NAME_TARGETURL_PARAM + URLEncoder.encode(authzUneidUrl, "UTF-8");
            }
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            return null;
        }
    }

    public String getOidcAuthzAuReqUrlForAnotherId(Context context) {
        String getAuthzAuReqUrl = getOidcAuthzAuReqUrl(context);
        // The extra parameter is added before encoding, so it becomes part of the encoded target
        // rather than the outer URL.
        getAuthzAuReqUrl = addOidcExtraParam(getAuthzAuReqUrl);
        if (!Util.isStringValid(getAuthzAuReqUrl)) {
            return null;
        }
        try {
            // Example: "a&b=c" is encoded as "a%26b%3Dc" and placed after "targeturl=", so the
            // outer page gets the whole authorization URL as one value.
            return getOidcAuthzAuReqPrefixUrl(context) + URLEncoder.encode(getAuthzAuReqUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Returns the bare authorization URL with any extra parameter, or null when building fails.
     */
    public String getOidcAuthzAuReqUrlDefault(Context context) {
        String getAuthzAuReqUrlDenault = getOidcAuthzAuReqUrl(context);
        getAuthzAuReqUrlDenault = addOidcExtraParam(getAuthzAuReqUrlDenault);
        return getAuthzAuReqUrlDenault;
    }

    /**
     * Because cocoa_param is the last parameter, an extra value "X" turns its end into
     * "atloginseqoff_true%20X".
     */
    private String addOidcExtraParam(String getAuthzAuReqUrl) {
        if (!Util.isStringValid(getAuthzAuReqUrl)) {
            return null;
        }

        if (Util.isStringValid(mOidcExtraParam)) {
            getAuthzAuReqUrl = getAuthzAuReqUrl + SPACE + mOidcExtraParam;
        }

        return getAuthzAuReqUrl;
    }

    /**
     * State and nonce are generated first; the code challenge is derived only from a valid
     * verifier, and any null among the three returns null before client data is read.
     */
    private String getOidcAuthzAuReqUrl(Context context) {
        //state(セッションに関連付け)生成
        String state = generateRandom(VALID_CHARACTERS, NONCE_LENGTH);

        //nonce(認可要求とトークンとの紐付け)生成
        String nonce = generateRandom(VALID_CHARACTERS, NONCE_LENGTH);

        //codeVerifier生成
        String codeVerifier = generateRandomCodeVerifier(VALID_CHARACTERS2);
        String codeChallenge = null;
        if (Util.isStringValid(codeVerifier)) {
            codeChallenge = deriveCodeVerifierChallenge(codeVerifier);
        }

        if (Util.isStringValid(state) && Util.isStringValid(nonce) && Util.isStringValid(codeChallenge)) {

            // Client ID and scheme ID come from OidcId; if either is missing, the method returns
            // null and the earlier saved parameters stay unchanged.
            String clientId = OidcId.getInstance().getClientId(context);

            String schemeForAu = OidcId.getInstance().getSchemeId(context);

            if (!Util.isStringValid(clientId) || !Util.isStringValid(schemeForAu)) {
                return null;
            }

            // Mode is checked again because the redirect scheme name must match the current build
            // variant.
            String mode = LoginManager.getBuildMode(context);

            String redirectUri;
            if (!Util.isStringValid(mode) || mode.equals("release")) {
                redirectUri = SCHEME_PREFIX + "-s-" + schemeForAu + "://" + SCHEME_HOST + SCHEME_PATH;
            } else if (mode.equals("test_k1")) {
                redirectUri = SCHEME_PREFIX + "-k1-" + schemeForAu + "://" + SCHEME_HOST + SCHEME_PATH;
            } else {
                redirectUri = SCHEME_PREFIX + "-k3-" + schemeForAu + "://" + SCHEME_HOST + SCHEME_PATH;
            }

            // Saved before the URL is returned, so the state check and token request later see the
            // same values that go into this URL.
            setParamFor13i(codeVerifier, nonce, state, clientId, redirectUri);

            // Each parameter is joined with "&" straight after the stored endpoint string; the
            // values are added as they are, without URL encoding.
            String url = mAuthorizationEndpoint
                    + SEPARATOR
                    + PARAM_NAME_RESPONSE_TYPE + EQUAL + PARAM_VALUE_RESPONSE_TYPE
                    + SEPARATOR
                    + PARAM_NAME_CLIENT_ID + EQUAL + clientId
                    + SEPARATOR
                    + PARAM_NAME_REDIRECT_URI + EQUAL + redirectUri
                    + SEPARATOR
                    + PARAM_NAME_SCOPE + EQUAL + PARAM_VALUE_SCOPE
                    + SEPARATOR
                    + PARAM_NAME_STATE + EQUAL + state
                    + SEPARATOR
                    + PARAM_NAME_CODE_CHALLENGE + EQUAL + codeChallenge
                    + SEPARATOR
                    + PARAM_NAME_CODE_CHALLENGE_METHOD + EQUAL + PARAM_VALUE_CODE_CHALLENGE_METHOD
                    + SEPARATOR
                    + PARAM_NAME_NONCE + EQUAL + nonce
                    + SEPARATOR
                    + PARAM_NAME_COCOA_PARAM + EQUAL + PARAM_VALUE_COCOA_PARAM;

            LogUtil.d("#debug#", " getOidcAuthzAuReqUrl url:" + url);

            return url;
        } else {
            return null;
        }
    }

    /**
     * Generates random code verifier using {@link SecureRandom} for creating
     * code sent to the token endpoint.
     *
     * @return the code verifier, or null if there was an error.
     */
    private String generateRandomCodeVerifier(byte[] validCharacters) {
        // With 64 bytes, which is inside the 32 to 96 range, this path never hits the null check
        // below; the result is 86 URL-safe characters.
        return generateRandomCodeVerifier(
                new SecureRandom(),
                DEFAULT_CODE_VERIFIER_ENTROPY);
    }

    /**
     * Generates random code verifier using {@link SecureRandom} for creating
     * code sent to the token endpoint.
     *
     * @param numBytes is the entropy (in bytes) the returned string will contain.
     * @return the code verifier, or null if there was an error.
     */
    private String generateRandomCodeVerifier(SecureRandom sr, int numBytes) {
        // Entropy outside 32 to 96 bytes gives null, which the caller treats as a failure and
        // which makes the whole URL build return null.
        if (sr == null
                || numBytes < MIN_CODE_VERIFIER_ENTROPY
                || numBytes > MAX_CODE_VERIFIER_ENTROPY) {
            return null;
        }
        byte[] code = new byte[numBytes];
        sr.nextBytes(code);
        // Flags are URL-safe, no padding and no line wrap; for example, 32 bytes give 43
        // characters and 96 bytes give 128.
        return android.util.Base64.encodeToString(code, PKCE_BASE64_ENCODE_SETTINGS);
    }

    /**
     * Derives the challenge from the code verifier, using {@code SHA-256} as the
     * challenge method.
     *
     * @param codeVerifier the code verifier to derive the challenge for.
     * @return the challenge, or null if there was an error.
     */
    private static String deriveCodeVerifierChallenge(String codeVerifier) {
        try {
            // SHA-256 always yields 32 bytes, so with the same encoding flags the challenge is
            // always 43 characters.
            MessageDigest digester = MessageDigest.getInstance(OidcParam.HASH_TYPE);
            // The verifier contains only URL-safe Base64 characters, which are all ASCII, so
            // ISO-8859-1 encoding gives the same bytes as ASCII would.
            digester.update(codeVerifier.getBytes(OidcParam.CHARSET_NAME));
            return android.util.Base64.encodeToString(
                    digester.digest(),
                    PKCE_BASE64_ENCODE_SETTINGS);
        } catch (NoSuchAlgorithmException ex) {
            // Both failures return null, and the caller then skips the whole URL build.
            LogUtil.printStackTrace(ex);
            return null;
        } catch (UnsupportedEncodingException ex) {
            LogUtil.printStackTrace(ex);
            return null;
        }
    }

    /**
     * Fills len random bytes and encodes them as URL-safe Base64 without padding; 16 bytes give 22
     * characters for both the state and the nonce.
     */
    private String generateRandom(byte[] validCharacters, int len) {
        //指定の長さの乱数を作成し、BASE64エンコード
        //定数を変えればコード長も変更可能

        byte[] n = new byte[len]; //変換元バイト配列
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(n);

        String encodedMessage = Base64.encodeToString(n, PKCE_BASE64_ENCODE_SETTINGS); //コード
        return encodedMessage;
    }

    /**
     * 元データリクエスト種別を保持します
     *
     * @param requestOperation リクエスト種別
     */
    public void setRequestOperation(NativeAPIRequestWorker.RequestOperation requestOperation) {
        // Stored on the shared instance, so it stays set for later checks until it is replaced.
        mRequestOperation = requestOperation;
    }

    /**
     * 契約IDに紐づけるリクエストかどうかを判断します。
     *
     * @return true：契約IDに紐づけるリクエスト false：それ以外
     */
    public boolean isRequestOperationLinkIdToContract() {
        // Compares the stored enum with LINK_ID_TO_CONTRACT, so it is true only after
        // setRequestOperation has received exactly that value.
        return mRequestOperation.equals(NativeAPIRequestWorker.RequestOperation.LINK_ID_TO_CONTRACT);
    }
}
