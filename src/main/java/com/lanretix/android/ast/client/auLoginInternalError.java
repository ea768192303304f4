/*
 * Maps login result codes to ASTResult objects that carry a result category, a user-facing
 * message, a diagnostic description and a message id. Each ResultCode constant pairs an internal
 * code with a message id and a category; the message id selects a localized string from
 * ErrorStrings. Every createASTResult overload sends a null code to a fixed UNKNOWN result with
 * category 3. The other overloads build the displayed text from ErrorStrings, build a "Error
 * code=… : … : …" description, and fall back to a default message when a category-1 result would
 * otherwise carry no valid message.
 */
package com.lanretix.android.ast.client;

import com.lanretix.android.ast.auIdLogin;
import com.lanretix.android.ast.client.resource.ErrorStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class auLoginInternalError {
    private static final String AST7000 = "AST7000";
    private static final String AST7001 = "AST7001";
    private static final String AST7009 = "AST7009";
    private static final String AST7011 = "AST7011";
    private static final String AST7110 = "AST7110";
    private static final String AST7111 = "AST7111";
    private static final String AST7112 = "AST7112";
    private static final String AST7113 = "AST7113";
    private static final String AST7114 = "AST7114";
    private static final String AST7115 = "AST7115";
    private static final String AST7116 = "AST7116";
    private static final String AST7117 = "AST7117";
    private static final String AST7118 = "AST7118";
    private static final String AST7119 = "AST7119";
    private static final String AST7120 = "AST7120";
    private static final String AST7121 = "AST7121";
    private static final String AST7122 = "AST7122";
    private static final String AST7123 = "AST7123";
    private static final String AST7131 = "AST7131";
    private static final String AST7132 = "AST7132";
    private static final String AST7141 = "AST7141";
    private static final String AST7151 = "AST7151";
    private static final String AST7152 = "AST7152";
    private static final String AST7153 = "AST7153";
    private static final String AST7154 = "AST7154";
    private static final String AST7155 = "AST7155";
    private static final String AST7161 = "AST7161";
    private static final String AST7162 = "AST7162";
    private static final String AST7171 = "AST7171";
    private static final String AST7172 = "AST7172";
    private static final String AST7181 = "AST7181";
    private static final String AST7191 = "AST7191";
    private static final String AST7211 = "AST7211";
    private static final String AST7212 = "AST7212";
    private static final String AST9001 = "AST9001";
    private static final String AST9002 = "AST9002";
    private static final String AST9003 = "AST9003";
    private static final String AST9004 = "AST9004";
    private static final String AST9005 = "AST9005";
    private static final String AST9006 = "AST9006";
    private static final String AST9007 = "AST9007";
    private static final String AST9008 = "AST9008";
    private static final String AST9009 = "AST9009";
    private static final String AST9040 = "AST9040";
    private static final String AST9041 = "AST9041";
    private static final String AST9042 = "AST9042";
    private static final String AST9043 = "AST9043";
    private static final String AST9045 = "AST9045";
    private static final String AST9046 = "AST9046";
    private static final String AST9048 = "AST9048";
    private static final String AST9049 = "AST9049";
    private static final String AST9054 = "AST9054";
    private static final String AST9056 = "AST9056";
    private static final String AST9057 = "AST9057";
    private static final String AST9060 = "AST9060";
    private static final String AST9061 = "AST9061";
    private static final String AST9090 = "AST9090";
    private static final String AST9091 = "AST9091";
    private static final String AST9092 = "AST9092";
    private static final String AST9093 = "AST9093";
    private static final String AST9098 = "AST9098";
    private static final String AST9099 = "AST9099";

    /**
     * Filler for every field of the result built when no ResultCode is available, for example when
     * toEnum finds no match.
     */
    private static final String UNKNOWN = "UNKNOWN";
    /**
     * Used by createResult and the app-list overload when a category-1 result has no valid
     * message, so the user always sees some text.
     */
    private static final String DEFAULT_ERROR_MESSAGE = "エラーが発生しました。(AST7900)";

    /**
     * Builds the ErrorStrings key from the four digits after the "AST" prefix; "AST7117" gives
     * "string_error_7117_message". The id must be at least seven characters long, or substring
     * throws.
     */
    private static String getErrorMessageIndex(String messageId) {
        return "string_error_".concat(messageId.substring(3, 7)).concat("_message");
    }

    /**
     * Category 1 marks codes whose message is shown to the user; other categories get an empty
     * result message from createASTResult.
     */
    private static boolean isDisplayMessage(ResultCode resultCode) {
        return resultCode.getAstResultCode() == 1;
    }

    private static boolean isDisplayMessageAndMessageEmpty(ResultCode resultCode, String message) {
        return isDisplayMessage(resultCode) && !Util.isStringValid(message);
    }

    /**
     * Substitutes DEFAULT_ERROR_MESSAGE only for category-1 codes whose message Util.isStringValid
     * rejects; all other messages pass through unchanged, including empty ones.
     */
    private static auIdLogin.ASTResult createResult(ResultCode resultCode, String message, String description) {
        auIdLogin.ASTResult result;
        if (isDisplayMessageAndMessageEmpty(resultCode, message)) {
            result = new auIdLogin.ASTResult(resultCode.getAstResultCode(), DEFAULT_ERROR_MESSAGE, description, resultCode.getMessageId());
        } else {
            result = new auIdLogin.ASTResult(resultCode.getAstResultCode(), message, description, resultCode.getMessageId());
        }
        return result;
    }

    /**
     * Looks up the localized text and appends the message id in parentheses, for example
     * "<text>(AST7115)" for ERR_BUSY.
     */
    private static String createDisplayMessage(ResultCode resultCode) {
        return ErrorStrings.getInstance().getValue(getErrorMessageIndex(resultCode.getMessageId())) + "(" + resultCode.getMessageId() + ")";
    }

    /**
     * Starts with the category (mAstResultCode), not the internal code. For ERR_BUSY with an empty
     * message this gives "Error code=1 : <text>(AST7115) : ERR_BUSY(115)"; a null or empty message
     * falls back to the enum's toString.
     */
    private static String createDisplayDescription(ResultCode resultCode, String displayMessage, String message) {
        return "Error code=".concat(Integer.toString(resultCode.mAstResultCode))
                .concat(" : ").concat(displayMessage)
                .concat(" : ").concat((message == null || message.equals(""))? resultCode.toString() : message);
    }

    /**
     * Create auIdLogin.ASTResult from auth result code.
     *
     * @param resultCode   (Required) auth result code
     * @param errorMessage (Optional) result message, used only when the result code is a displayed one
     * @param message      (Optional) description detail; the result code itself is used when it is empty
     * @return auIdLogin.ASTResult
     */
    public static auIdLogin.ASTResult createASTResult(ResultCode resultCode, String errorMessage, String message) {

        // A null code cannot reach getMessageId, so all four fields are filled from UNKNOWN with
        // category 3.
        if (resultCode == null) {
            return new auIdLogin.ASTResult(3, UNKNOWN, UNKNOWN, UNKNOWN);
        }

        // The caller's errorMessage is kept only for category 1. The description still uses the
        // ErrorStrings text rather than errorMessage.
        String resultMessage = (isDisplayMessage(resultCode))? errorMessage : "";
        String displayDescription = createDisplayDescription(resultCode, createDisplayMessage(resultCode), message);


        return createResult(resultCode, resultMessage, displayDescription);
    }

    /**
     * Create auIdLogin.ASTResult from auth result error code.
     *
     * @param astResultCode (Required) auth result error code
     * @return auIdLogin.ASTResult
     */
    public static auIdLogin.ASTResult createASTResult(int astResultCode) {
        // An empty message makes the description end with the enum's name and code.
        return createASTResult(astResultCode, "");
    }

    /**
     * Create auIdLogin.ASTResult from auth result error code, result message.
     *
     * @param astResultCode (Required) auth result error code
     * @param message       (Optional) result message
     * @return auIdLogin.ASTResult
     */
    public static auIdLogin.ASTResult createASTResult(int astResultCode, String message) {
        // toEnum returns null for an int that no constant uses, and the overload below then
        // returns the UNKNOWN result.
        return createASTResult(ResultCode.toEnum(astResultCode), message);
    }

    /**
     * Create auIdLogin.ASTResult from auth result code.
     *
     * @param resultCode (Required) auth result code
     * @return auIdLogin.ASTResult
     */
    public static auIdLogin.ASTResult createASTResult(ResultCode resultCode) {
        return createASTResult(resultCode, "");
    }

    /**
     * Create auIdLogin.ASTResult from auth result code.
     *
     * @param resultCode (Required) auth result code
     * @param message    (Optional) result message
     * @return auIdLogin.ASTResult
     */
    public static auIdLogin.ASTResult createASTResult(ResultCode resultCode, String message) {

        if (resultCode == null) {
            return new auIdLogin.ASTResult(3, UNKNOWN, UNKNOWN, UNKNOWN);
        }

        // Unlike the three-argument overload, the displayed text always comes from ErrorStrings,
        // so a category-1 result gets the localized message automatically.
        String errorMessage = createDisplayMessage(resultCode);
        String resultMessage = isDisplayMessage(resultCode)? errorMessage : "";
        String displayDescription = createDisplayDescription(resultCode, errorMessage, message);

        return createResult(resultCode, resultMessage, displayDescription);
    }

    /**
     * Create auIdLogin.ASTResult from auth result code.
     *
     * @param resultCode (Required) auth result code
     * @return auIdLogin.ASTResult
     */
    public static auIdLogin.ASTResult createASTResult(ResultCode resultCode, String message, ArrayList<String> appList) {

        // Any non-null code takes this path, but appList must not be null, because its size is
        // read unconditionally.
        if (resultCode == null) {
            return new auIdLogin.ASTResult(3, UNKNOWN, UNKNOWN, UNKNOWN);
        }

        // The prefix defaults to the bare word "アプリ" (app), which is kept when the list is empty
        // or has more than two names.
        String appendDescription = "アプリ";
        String errorMessage = ErrorStrings.getInstance().getValue(getErrorMessageIndex(resultCode.getMessageId())) + "(" + resultCode.getMessageId() + ")";

        int index = 0;
        // One name gives "Aアプリ" and two give "AアプリとBアプリ" ("A app and B app"); index++ reads
        // element 0 and then element 1.
        switch (appList.size()) {
            case 1:
                appendDescription = appList.get(index).concat("アプリ");
                break;
            case 2:
                appendDescription = appList.get(index++).concat("アプリと").concat(appList.get(index)).concat("アプリ");
                break;
            default:
                break;
        }

        // The app prefix goes in front of the localized text, for example
        // "AアプリとBアプリ<text>(AST7131)".
        errorMessage = appendDescription.concat(errorMessage);

        // This overload keeps the prefixed message for every category, not only category 1. The
        // description below is built inline in the same format as createDisplayDescription.
        String resultMessage = errorMessage;
        String description = (message == null || message.equals("")) ? resultCode.toString() : message;
        String displayDescription = "Error code=".concat(Integer.toString(resultCode.mAstResultCode)).concat(" : ").concat(resultMessage).concat(" : ").concat(description);

        // The default replaces the message only after the description is built, so the description
        // keeps the prefixed text.
        if (isDisplayMessageAndMessageEmpty(resultCode, resultMessage)) {
            resultMessage = DEFAULT_ERROR_MESSAGE;
        }

        return new auIdLogin.ASTResult(resultCode.getAstResultCode(), resultMessage, displayDescription, resultCode.getMessageId());
    }

    /**
     * Each constant holds an internal code (non-negative for codes raised on the client side,
     * negative for AL-ML ones), a message id whose digits key the localized string, and a result
     * category. Several constants can share a category; for example, all network errors use 1.
     */
    public enum ResultCode {
        // authentication success
        NO_ERROR(0, AST7000, 0),

        // user cancel
        USER_CANCEL(1, AST7001, 2),
        CANCEL_COMMAND(9, AST7009, 9),
        NEED_VERSION_UP_FOR_ID_UNIFICATION(10, AST7110, 10),

        NEED_CALL_SHOW_SETTING_MENU(211, AST7211, 11),
        NEED_CALL_GET_TOKEN(212, AST7212, 12),

        // network error
        ERR_INTERRUPT_LOGIN(11, AST7011, 1),
        ERR_NOT_REACHABLE(111, AST7111, 1),
        ERR_NOT_REACHABLE_2(112, AST7112, 1),
        ERR_CONNECTION(113, AST7113, 1),
        ERR_CONNECTION_2(114, AST7114, 1),
        ERR_BUSY(115, AST7115, 1),
        ERR_UNSUPPORTED(116, AST7116, 1),
        ERR_SERVER_RESPONSE_401(117, AST7117, 1),
        ERR_SERVER_RESPONSE_NOT_401(118, AST7118, 1),
        ERR_PARENT_DISABLE(119, AST7119, 1),
        ERR_SERVER_RESPONSE_ERROR(120, AST7120, 1),
        ERR_CONNECTION_RESOURCE_SERVER(121, AST7121, 1),
        ERR_CUSTOM_TABS_INVALID(122, AST7122, 1),
        ERR_CUSTOM_TABS_OLD_VERSION(123, AST7123, 1),

        // server error
        ERR_OTHER(131, AST7131, 3),
        ERR_OTHER_2(132, AST7132, 3),

        // input error
        ERR_INPUT_ERROR(141, AST7141, 4),

        ERR_ASTCORE_NEW_ERROR(151, AST7151, 5),
        ERR_UNSUPPORTED_ASTCORE(152, AST7152, 5),
        ERR_EASY_LOGIN_NOT_SETUP(153, AST7153, 5),
        ERR_INVALID_SEND_SMS_SETTING(154, AST7154, 5),
        ERR_REGISTRATION_EXTRA_PARAM(155, AST7155, 5),

        ERR_PARAM(161, AST7161, 6),
        ERR_PARAM_2(162, AST7162, 6),

        ERR_COMMAND_IN_PROGRESS(171, AST7171, 7),
        ERR_UNSUPPORTED_API(172, AST7172, 7),

        ERR_NEED_ACTIVITY(181, AST7181, 8),

        ERR_CANNOT_SET_ALML_MODE(191, AST7191, 13),

        // APP<->AL-ML error
        ALML_CONNECT_ERROR(-1, AST9001, 3),
        ALML_SERVER_ERROR(-2, AST9002, 1),
        ALML_SERVER_MAINTENANCE(-3, AST9003, 1),
        ALML_AUTH_ERROR(-4, AST9004, 1),
        ALML_UPDATING(-5, AST9005, 1),
        ALML_NEED_VERSION_UP(-6, AST9006, 1),
        ALML_ILLEGAL_ACCESS(-7, AST9007, 1),
        ALML_INPUT_ERROR(-8, AST9008, 4),
        ALML_CAPTCHA_ERROR(-9, AST9009, 1),

        ALML_AUONE_TOKEN_NOT_SETUP(-40, AST9040, 1),
        ALML_AUONE_TOKEN_GET_ERROR(-41, AST9041, 1),
        ALML_OPENID_NOT_SETUP(-42, AST9042, 1),
        ALML_OPENID_GET_ERROR(-43, AST9043, 1),
        ALML_EZNO_NOT_SETUP(-45, AST9045, 1),
        ALML_EZNO_GET_ERROR(-46, AST9046, 1),
        ALML_AUTH_TOKEN_NOT_SETUP(-48, AST9048, 1),
        ALML_AUTH_TOKEN_GET_ERROR(-49, AST9049, 1),
        ALML_AUONE_MARKET_NOT_INSTALLED(-54, AST9054, 1),
        ALML_PERMISSION_UNDEFINED(-56, AST9056, 5),
        ALML_CP_ERROR(-57, AST9057, 1),
        ALML_MARKET_APP_NOTHING(-60, AST9060, 1),
        ALML_SET_ACCOUNT_VISIBILITY_ERROR(-61, AST9061, 3),

        ALML_PC_RELATION_ERROR(-90, AST9090, 1),
        ALML_OVER_CREDIT_LIMIT(-91, AST9091, 1),
        ALML_UNSUPPORTED_API(-92, AST9092, 7),
        ALML_DISABLED_AUIDSETTING(-93, AST9093, 1),

        ALML_MARKET_APP_DISCONNECT(-98, AST9098, 1),
        ALML_APPLICATION_ERROR(-99, AST9099, 3);

        /**
         * The value toEnum looks up. Every constant shown uses a distinct value, so each lookup
         * matches at most one constant.
         */
        private int mCode;
        private String mMessageId;
        /**
         * The category passed to ASTResult and tested against 1 by isDisplayMessage;
         * createDisplayDescription reads it directly.
         */
        private int mAstResultCode;

        ResultCode(int code, String messageId, int astResultCode) {
            mCode = code;
            mMessageId = messageId;
            mAstResultCode = astResultCode;
        }

        public int getCode() {
            return mCode;
        }

        public String getMessageId() {
            return mMessageId;
        }

        public int getAstResultCode() {
            return mAstResultCode;
        }

        /**
         * The instance initializer fills the map from values(). Enum static fields are initialized
         * after all constants exist, so every constant is present. If two constants shared a code,
         * put would keep the later one.
         */
        private static final Map<Integer, ResultCode> codeToEnum = new HashMap<Integer, ResultCode>(){
            {
                for (ResultCode code : values()) {
                    put(code.getCode(), code);
                }
            }
        };

        /**
         * Returns null for an unmapped code, and callers in this class turn that null into the
         * UNKNOWN result.
         */
        public static ResultCode toEnum(int code) {
            return codeToEnum.get(code);
        }

        /**
         * Produces "NAME(code)", for example "ERR_BUSY(115)", which descriptions use when no
         * message is given.
         */
        @Override
        public String toString() {
            return this.name() + "(" + getCode() + ")";
        }
    }
}
