/*
 * Holds the string and integer constants shared by the native API request code. These are names of
 * JavaScript API calls and commands, query keys and callback parameter keys, plus small value sets
 * for network, SMS sending type, setting type, contract kind and WebView role. Nothing here
 * computes. Every value is compared as text, and String equality is case sensitive, so "URL" never
 * equals "url". Members without public are package-private, so only classes in this package can
 * read them.
 */
package com.lanretix.android.ast.client.nativeapirequest;

/**
 *
 * JavaScript Interface Constants
 * Define JavaScript API, Key,
 *
 */
public class NativeAPIRequestConstants {

    /**
     * Network codes are the digit strings "0" and "1", not ints, so they match only by String
     * equality. An int 0 or the text "00" will not equal AU_NETWORK.
     */
    static final String AU_NETWORK = "0";
    static final String OTHER_NETWORK = "1";
    /**
     * Both values share the SEND_SMS_TYPE prefix with the sendSmsType key held by
     * JS_QUERY_KEY_SEND_SMS_TYPE and JS_KEY_SEND_SMS_TYPE. They are public, so code outside this
     * package can pass or test them.
     */
    public static final String SEND_SMS_TYPE_BY_USER = "byUser";
    public static final String SEND_SMS_TYPE_ONESELF = "oneself";
    /**
     * These values share the SETTING_TYPE prefix with JS_QUERY_KEY_SETTING_TYPE, whose text is
     * settingType.
     */
    public static final String SETTING_TYPE_CHANGE_PASSWORD = "changePassword";
    public static final String SETTING_TYPE_REGISTER_ID = "registerID";
    /**
     * A fixed literal with a capital A, so a lower-case "android" will not match it.
     */
    public static final String OS_NAME = "Android";
    /**
     * Three distinct ints, 0, 1 and 2, that sit beside the three CONTRACT_KUBUN strings. Nothing
     * in this class links an int to a string, so any code translating between them must keep that
     * pairing itself. Because CNTRCT_KBN_NONE is 0, an int field left at its Java default reads as
     * this value.
     */
    static final int CNTRCT_KBN_NONE = 0;
    static final int CNTRCT_KBN_AU = 1;
    static final int CNTRCT_KBN_UQ = 2;
    /**
     * These are the string forms of the contract kind. CONTRACT_KUBUN_UQ is upper case while the
     * other two are lower case, and equals() comparisons will not bridge that difference.
     */
    public static final String CONTRACT_KUBUN_NONE = "none";
    public static final String CONTRACT_KUBUN_AU = "au";
    public static final String CONTRACT_KUBUN_UQ = "UQ";
    /**
     * Two distinct ints naming a WebView role. Only their difference matters to an equality test
     * or switch, so a new role needs a number that is not yet used.
     */
    public static final int WEBVIEW_FOR_LOGIN = 0;
    public static final int WEBVIEW_FOR_ASTCORE = 1;

    // ******************************************************************************
    // * JavaScript APIs
    // ******************************************************************************
    public static final String JS_API_NAME_APPLICATION_CONTINUE = "applicationContinue";
    /**
     * API names are exact, case-sensitive strings, and their casing has no single pattern
     * (getAstAuOneTokenOIDC, isExistID, sendSMS, requestIDRegist). A new entry must copy the web
     * side's spelling exactly rather than follow a naming rule. No two entries in this group share
     * the same text.
     */
    public static final String JS_API_NAME_FINISH = "finish";
    public static final String JS_API_NAME_CANCEL = "cancel";
    public static final String JS_API_NAME_REFRESH = "refresh";
    public static final String JS_API_NAME_GET_AST_AUONE_TOKEN_OIDC = "getAstAuOneTokenOIDC";
    public static final String JS_API_NAME_GET_OIDC_META_DATA = "getOIDCMetaData";
    public static final String JS_API_NAME_AU_ID_LOGIN = "auIDLogin";
    public static final String JS_API_NAME_FALLBACK_AU_ID_LOGIN = "fallbackAuIDLogin";
    public static final String JS_API_NAME_LOAD_URL_FOR_OIDC_AUTHZ_AU_REQ = "loadURLForOIDCAuthzAuReq";
    public static final String JS_API_NAME_LOAD_URL_FOR_OIDC_AUTHZ_AU_REQ_ANOTHER_ID = "loadURLForOIDCAuthzAuReqAnotherId";
    public static final String JS_API_NAME_LOAD_URL_FOR_OIDC_AUTHZ_AU_REQ_REGISTER_ID = "loadURLForOIDCAuthzAuReqRegisterId";
    public static final String JS_API_NAME_LOAD_URL_FOR_EXTERNAL = "loadURLForExternal";
    public static final String JS_API_NAME_REQUEST_AGREE_TO_TERM = "requestAgreeToTerm";
    public static final String JS_API_NAME_IS_EXIST_ID = "isExistID";
    public static final String JS_API_NAME_ID_AUTH_RESULT = "idAuthResult";
    public static final String JS_API_NAME_SAVE_AU_ID = "saveAuID";
    public static final String JS_API_NAME_SET_QUERY = "setQuery";
    public static final String JS_API_NAME_CLEAR_ID = "clearID";
    public static final String JS_API_NAME_GET_ID_ATTRIBUTE = "getIDAttribute";
    public static final String JS_API_NAME_SET_ID_ATTRIBUTE = "setIDAttribute";
    public static final String JS_API_NAME_CHECK_SECURITY_PASSWORD = "checkSecurityPassword";
    /**
     * openURLWithLogin and openURL (below) are separate names. Because equals() matches whole
     * strings, one is never taken for the other even though one begins with the other.
     */
    public static final String JS_API_NAME_OPEN_URL_WITH_LOGIN = "openURLWithLogin";
    public static final String JS_API_NAME_SEND_SMS = "sendSMS";
    public static final String JS_API_NAME_REQUEST_MDN_AUTH = "requestMDNAuth";
    public static final String JS_API_NAME_REQUEST_MDN_AUTH_CHECK = "requestMDNAuthCheck";
    public static final String JS_API_NAME_CUSTOMER_EMAIL_SEND_RESERVE = "customerEmailSendReserve";
    public static final String JS_API_NAME_EMAIL_AUTHENTICATION = "emailAuthentication";
    public static final String JS_API_NAME_REQUEST_ID_REGIST = "requestIDRegist";
    public static final String JS_API_NAME_VERIFY_CUSTOMER_ID_BY_PIN = "verifyCustomerIDByPin";
    public static final String JS_API_NAME_VERIFY_CUSTOMER_ID_BY_PASSWORD = "verifyCustomerIDByPassword";
    public static final String JS_API_NAME_REQUEST_ID_AUTH = "requestIDAuth";
    public static final String JS_API_NAME_START_OPERATION = "startOperation";
    public static final String JS_API_NAME_RETURN_TO_OLD_LIB_APP = "returnToOldLibApp";
    public static final String JS_API_NAME_REQUEST_REMOTE_LOGIN = "requestRemoteLogin";
    public static final String JS_API_NAME_REQUEST_REMOTE_LOGIN_CHECK = "requestRemoteLoginCheck";
    public static final String JS_API_NAME_REQUEST_REMOTE_LOGIN_CANCEL = "requestRemoteLoginCancel";
    public static final String JS_API_NAME_GET_SEND_SMS_TYPE = "getSendSmsType";
    public static final String JS_API_NAME_SEND_COMMAND = "sendCommand";
    public static final String JS_API_NAME_OPEN_URL = "openURL";
    public static final String JS_API_NAME_REQUEST_RESOLVE_URL = "requestResolveURL";
    public static final String JS_API_NAME_GET_CHANGE_AU_INFO = "getChangeAuInfo";
    public static final String JS_API_NAME_CHECK_WIFI_STATUS = "checkWifiStatus";
    public static final String JS_API_NAME_CONFIRM_CODE_AND_CHANGE_ALIAS_ID = "confirmCodeAndChangeAliasId";
    public static final String JS_API_NAME_GET_WOW_ID_ATTRIBUTE = "getWowIDAttribute";
    public static final String JS_API_NAME_SET_WOW_ID_ATTRIBUTE = "setWowIDAttribute";
    public static final String JS_API_NAME_LOAD_BARCODE = "loadBarcode";
    public static final String JS_API_NAME_DISPLAY_BARCODE = "displayBarcode";
    public static final String JS_API_NAME_CLEAR_BARCODE = "clearBarcode";
    public static final String JS_API_NAME_SEND_GA_EVENT = "sendGAEvent";
    public static final String JS_API_NAME_GET_SECRET_QUESTIONS = "getSecretQuestions";
    public static final String JS_API_NAME_CHECK_PERMISSION = "checkPermission";
    public static final String JS_API_NAME_REQUEST_PERMISSION = "requestPermission";
    public static final String JS_API_NAME_REQUEST_AGREE_TO_TERM_FOR_SHARE_LOGIN = "requestAgreeToTermForShareLogin";
    /**
     * These two names differ only in their first word (request versus ret), so they must stay
     * separate entries.
     */
    public static final String JS_API_NAME_RET_AGREE_TO_TERM_FOR_SHARE_LOGIN = "retAgreeToTermForShareLogin";
    public static final String JS_API_NAME_SET_ID_LOGIN_STATE = "setIDLoginState";
    public static final String JS_API_NAME_REQUEST_REMOTE_LOGIN_MANUAL_CHECK = "requestRemoteLoginManualCheck";
    public static final String JS_API_NAME_SAVE_CONFIRM_CODE = "saveConfirmCode";
    /**
     * This has the same text as REQUEST_OPERATION_LINK_ID_TO_CONTRACT at the end of the class. The
     * two constants are independent, so editing one leaves the other unchanged, though equals()
     * treats their current values as the same.
     */
    public static final String JS_API_NAME_LINK_ID_TO_CONTRACT = "linkIDToContract";
    // ******************************************************************************
    // * JavaScript APIs Command
    // ******************************************************************************
    public static final String JS_API_COMMAND_SHOW_APP_INFO = "showAppInfo";
    /**
     * Command names are kept apart from the API names above, and neither value matches any
     * JS_API_NAME string.
     */
    public static final String JS_API_COMMAND_LOGIN_WITH_ANOTHER_ID = "loginWithAnotherId";

    // ******************************************************************************
    // * JavaScript Query Keys
    // ******************************************************************************
    public static final String JS_QUERY_KEY_LOGIN_ABLE_ADDR = "loginableaddr";
    /**
     * Query keys are case sensitive and mostly camelCase. Several are all lower case, however
     * (loginableaddr, emailaddr, libver, osver, viaparam, appid), and JS_QUERY_KEY_URL is upper
     * case. Any other spelling would be a different key.
     */
    public static final String JS_QUERY_KEY_REFERER = "referer";
    public static final String JS_QUERY_KEY_ID = "id";
    public static final String JS_QUERY_KEY_URL = "URL";
    public static final String JS_QUERY_KEY_PAGE_ID = "pageID";
    public static final String JS_QUERY_KEY_NICK_NAME = "nickname";
    public static final String JS_QUERY_KEY_SEND_SMS_TYPE = "sendSmsType";
    public static final String JS_QUERY_KEY_CAPTCHA_URL = "captchaURL";
    public static final String JS_QUERY_KEY_EMAIL_ADDR = "emailaddr";
    /**
     * ezmailaddr and emailaddr differ by one letter and are separate keys. A value sent under one
     * is not found under the other.
     */
    public static final String JS_QUERY_KEY_EZMAIL_ADDR = "ezmailaddr";
    public static final String JS_QUERY_KEY_CUSTOMER_EMAIL = "customerEmail";
    public static final String JS_QUERY_KEY_HAS_SMS_PERMISSION = "hasSMSPermission";
    public static final String JS_QUERY_KEY_CODE = "code";
    public static final String JS_QUERY_KEY_ERROR_CODE = "errorcode";
    /**
     * The text is loginProcess, not process, so search by value when matching this key against the
     * web side.
     */
    public static final String JS_QUERY_KEY_PROCESS = "loginProcess";
    public static final String JS_QUERY_KEY_LIB_VER = "libver";
    public static final String JS_QUERY_KEY_IS_FROM_CHILD = "isFromChild";
    public static final String JS_QUERY_KEY_APPID = "appid";
    public static final String JS_QUERY_KEY_APP = "app";
    public static final String JS_QUERY_KEY_MESSAGE = "message";
    /**
     * cntrctKbn is the same text as JS_KEY_CONTRACT_KUBUN, even though that constant's name is
     * spelled differently.
     */
    public static final String JS_QUERY_KEY_CNTRCT_KBN = "cntrctKbn";
    public static final String JS_QUERY_KEY_IS_WIFI = "isWifi";
    public static final String JS_QUERY_KEY_MDN_MAIN = "mdnMain";
    public static final String JS_QUERY_KEY_MDN_NORMAL = "mdnNormal";
    public static final String JS_QUERY_KEY_MDN = "mdn";
    public static final String JS_QUERY_KEY_IS_DUAL_SIM = "isDualSim";
    public static final String JS_QUERY_KEY_BIRTHDAY = "birthday";
    public static final String JS_QUERY_KEY_DEVICE = "device";
    public static final String JS_QUERY_KEY_APP_LABEL = "appLabel";
    public static final String JS_QUERY_KEY_OSVER = "osver";
    public static final String JS_QUERY_KEY_VIA_PARAM = "viaparam";
    public static final String JS_QUERY_KEY_PACKAGE_NAME = "packageName";
    public static final String JS_QUERY_KEY_VIA = "via";
    /**
     * This has the same text as JS_KEY_ACTION below, so reading a value under either constant uses
     * the same string.
     */
    public static final String JS_QUERY_KEY_ACTION = "action";
    public static final String JS_QUERY_KEY_IS_SET_AU_ID = "isSetAuID";
    public static final String JS_QUERY_KEY_SETTING_TYPE = "settingType";
    public static final String JS_QUERY_KEY_IS_AGREEMENT = "isAgreement";
    public static final String JS_QUERY_KEY_IS_INSTANT_LOGIN = "isInstantLogin";
    public static final String JS_QUERY_KEY_SECRET_QUESTIONS = "secretQuestions";
    public static final String JS_QUERY_KEY_IS_LOGIN = "isLogin";
    public static final String JS_QUERY_KEY_IS_REGISTRATION_ID = "isRegistrationID";

    // ******************************************************************************
    // * JavaScript callback parameters
    // ******************************************************************************
    static final String JS_KEY_ACTION = "action";
    /**
     * Callback keys are package-private except JS_KEY_SEND_SMS_TYPE and JS_KEY_TRANSIT_HTML_NAME.
     * Many share their text with a JS_QUERY_KEY constant (action, birthday, captchaURL, code,
     * customerEmail, emailaddr, ezmailaddr, id, mdn, mdnMain, mdnNormal, message, nickname,
     * referer, sendSmsType, secretQuestions, URL, cntrctKbn), so a value read under either name is
     * the same string.
     */
    static final String JS_KEY_AUID_ALIAS = "auIDAlias";
    static final String JS_KEY_BARCODE = "barcode";
    static final String JS_KEY_BIRTHDAY = "birthday";
    static final String JS_KEY_CALLBACK = "callback";
    static final String JS_KEY_CAPTCHA_PW = "captchaPW";
    static final String JS_KEY_CAPTCHA_URL = "captchaURL";
    static final String JS_KEY_CATEGORY = "category";
    static final String JS_KEY_CHANGE_WOW_INFO_URL = "changeWowInfoURL";
    static final String JS_KEY_CHECK_ONLY = "checkOnly";
    static final String JS_KEY_CODE = "code";
    static final String JS_KEY_CONFIRM_CODE = "confirmCode";
    static final String JS_KEY_CONTRACT_KUBUN = "cntrctKbn";
    static final String JS_KEY_CUSTOMER_EMAIL = "customerEmail";
    static final String JS_KEY_EMAIL_ADDR = "emailaddr";
    static final String JS_KEY_ERROR_URL = "errorURL";
    static final String JS_KEY_EXIST_ID = "existID";
    static final String JS_KEY_EZMAIL_ADDR = "ezmailaddr";
    static final String JS_KEY_HEIGHT = "height";
    static final String JS_KEY_ID = "id";
    static final String JS_KEY_INVITATION_TYPE = "invitationType";
    static final String JS_KEY_ISCHECKED = "isChecked";
    static final String JS_KEY_IS_ID_LOGIN_STATE = "isIDLoginState";
    static final String JS_KEY_LABEL = "label";
    static final String JS_KEY_LOGIN_TYPE= "loginType";
    static final String JS_KEY_MDN = "mdn";
    static final String JS_KEY_MDN_MAIN = "mdnMain";
    static final String JS_KEY_MDN_NORMAL = "mdnNormal";
    static final String JS_KEY_NEXT_URL = "nextURL";
    static final String JS_KEY_NICKNAME = "nickname";
    public static final String JS_KEY_SEND_SMS_TYPE = "sendSmsType";
    /**
     * password, pw, captchaPW and securityPW are four distinct keys, and none matches another.
     */
    static final String JS_KEY_PASSWORD = "password";
    static final String JS_KEY_QUERY = "query";
    /**
     * The key text is operation. The two REQUEST_OPERATION constants in this group share its
     * prefix.
     */
    static final String JS_KEY_REQUEST_OPERATION = "operation";
    static final String JS_KEY_REFERER = "referer";
    static final String JS_KEY_RECEIVED_SMS_TICKET = "receivedSMSTicket";
    static final String JS_KEY_SECRET_ANSWER = "secretAnswer";
    static final String JS_KEY_SECRET_QUESTION = "secretQuestion";
    static final String JS_KEY_SECURITY_PW = "securityPW";
    static final String JS_KEY_SERVICE_TYPE = "serviceType";
    static final String JS_KEY_SET_ID_IF_PASSWORD_IS_SET = "setIDIfPasswordIsSet";
    static final String JS_KEY_SMS_FORMAT = "smsFormat";
    static final String JS_KEY_SMS_PAYLOAD = "smsPayload";
    static final String JS_KEY_SUCCESS_URL = "successURL";
    static final String JS_KEY_TYPE = "type";
    static final String JS_KEY_PW = "pw";
    static final String JS_KEY_MESSAGE = "message";
    static final String JS_KEY_URL = "URL";
    static final String JS_KEY_WIDTH = "width";
    static final String JS_KEY_USER_AGENT = "userAgent";
    static final String JS_KEY_NETWORK = "network";
    static final String JS_KEY_FORMAT_PAYLOAD = "formatPayload";
    /**
     * This sits among the keys but carries the REQUEST_OPERATION prefix, like the last constant in
     * the class.
     */
    static final String REQUEST_OPERATION_REGISTRATION_ID = "registrationID";
    static final String JS_KEY_SECRET_QUESTIONS = "secretQuestions";
    static final String JS_KEY_USER_ATTRIBUTE = "userAttribute";
    public static final String JS_KEY_TRANSIT_HTML_NAME = "transitHtmlName";
    static final String REQUEST_OPERATION_LINK_ID_TO_CONTRACT = "linkIDToContract";
}
