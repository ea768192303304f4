package com.lanretix.android.ast.ASTaCore;

/**
 * A result is a code, a detail code and a description. Callers can build new instances with the
 * public constructors, so compare getCode() against the CODE_ constants rather than comparing
 * instances. No constants exist for 16, 20 or 21.
 */
@SuppressWarnings("SpellCheckingInspection")
public class aSTCoreResult {
    // CODES
    /** Compatible value: {@link #OK}.getCode() */
    public static final int CODE_OK = 0;
    /** Compatible value: {@link #APPLICATION_NOT_FOUND}.getCode() */
    public static final int CODE_APPLICATION_NOT_FOUND = 1;
    /** Compatible value: {@link #NOT_AUTHORIZED}.getCode() */
    public static final int CODE_NOT_AUTHORIZED = 2;
    /** Compatible value: {@link #INVALID_ARGUMENT}.getCode() */
    public static final int CODE_INVALID_ARGUMENT = 3;
    /** Compatible value: {@link #ILLEGAL_FUNCTION_CALL}.getCode() */
    public static final int CODE_ILLEGAL_FUNCTION_CALL = 4;
    /** Compatible value: {@link #NO_PERMISSION}.getCode() */
    public static final int CODE_NO_PERMISSION = 5;
    /** Compatible value: {@link #BUSY}.getCode() */
    public static final int CODE_BUSY = 6;
    /** Compatible value: {@link #INTERNAL_ERROR}.getCode() */
    public static final int CODE_INTERNAL_ERROR = 7;
    /** Compatible value: {@link #SECURITY_EXCEPTION1}.getCode() */
    public static final int CODE_SECURITY_EXCEPTION1 = 8;
    /** Compatible value: {@link #SECURITY_EXCEPTION2}.getCode() */
    public static final int CODE_SECURITY_EXCEPTION2 = 9;
    /** Compatible value: {@link #NETWORK_TIMEOUT}.getCode() */
    public static final int CODE_NETWORK_TIMEOUT = 10;
    /** Compatible value: {@link #NETWORK_LOGIN_ERROR}.getCode() */
    public static final int CODE_NETWORK_LOGIN_ERROR = 11;
    /** Compatible value: {@link #NOT_REACHABLE}.getCode() */
    public static final int CODE_NOT_REACHABLE = 12;
    /** Compatible value: {@link #CANCEL}.getCode() */
    public static final int CODE_CANCEL = 13;
    /** Compatible value: {@link #PASSWORD_UNSETTING}.getCode() */
    public static final int CODE_PASSWORD_UNSETTING = 14;
    /** Compatible value: {@link #UNKNOWN_ERROR}.getCode() */
    public static final int CODE_UNKNOWN_ERROR = 15;
    /** Compatible value: {@link #MOBILE_NETWORK_NOT_FOUND}.getCode() */
    public static final int CODE_MOBILE_NETWORK_NOT_FOUND = 17;
    /** Compatible value: {@link #CANT_LOAD_LIBRARY}.getCode() */
    public static final int CODE_CANT_LOAD_LIBRARY = 18;
    /** Compatible value: {@link #NOW_LOGGING}.getCode() */
    public static final int CODE_NOW_LOGGING = 19;
    /** Compatible value: {@link #CHANGE_PARENTS}.getCode() */
    public static final int CODE_CHANGE_PARENTS = 22;
    /** Compatible value: {@link #REQUEST_ERROR}.getCode() */
    public static final int CODE_REQUEST_ERROR = 23;
    /** Compatible value: {@link #INVALID_STRING1}.getCode() */
    public static final int CODE_INVALID_STRING1 = 24;
    /** Compatible value: {@link #INVALID_STRING2}.getCode() */
    public static final int CODE_INVALID_STRING2 = 25;
    /** Compatible value: {@link #NO_LOGIN_INFO}.getCode() */
    public static final int CODE_NO_LOGIN_INFO = 26;
    /**
     * Unlike the other codes, this one has no predefined instance. Results carrying it can only
     * come from the public constructors.
     */
    public static final int CODE_ERROR_RESPONSE = 27;
    /** Compatible value: {@link #SERVICE_MISMATCH}.getCode() */
    public static final int CODE_SERVICE_MISMATCH = 28;
    /**
     * Marks an absent detail code. The two-argument constructor fills it in.
     */
    public static final int DETAIL_UNKNOWN = -1;
    // PREDEFINED RESULTS
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #OK}</li>
     * </ul>
     */
    public static final aSTCoreResult OK = new aSTCoreResult(CODE_OK,"OK");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #APPLICATION_NOT_FOUND}</li>
     * </ul>
     */
    public static final aSTCoreResult APPLICATION_NOT_FOUND = new aSTCoreResult(CODE_APPLICATION_NOT_FOUND, "\u63a5\u7d9a\u5148\u306e\u30a2\u30d7\u30ea\u304c\u898b\u3064\u304b\u3089\u306a\u3044");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #NOT_AUTHORIZED}</li>
     * </ul>
     */
    public static final aSTCoreResult NOT_AUTHORIZED = new aSTCoreResult(CODE_NOT_AUTHORIZED, "\u8a8d\u8a3c\u60c5\u5831\u3092\u4fdd\u6709\u3057\u3066\u307e\u305b\u3093\u3002\u30ed\u30b0\u30a4\u30f3\u51e6\u7406\u3092\u5b9f\u65bd\u3057\u3066\u304f\u3060\u3055\u3044");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #INVALID_ARGUMENT}</li>
     * </ul>
     */
    public static final aSTCoreResult INVALID_ARGUMENT = new aSTCoreResult(CODE_INVALID_ARGUMENT, "\u5f15\u6570\u304c\u4e0d\u6b63\u3082\u304f\u3057\u304f\u306f\u671f\u5f85\u3055\u308c\u305f\u3082\u306e\u3067\u306f\u3042\u308a\u307e\u305b\u3093");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #ILLEGAL_FUNCTION_CALL}</li>
     * </ul>
     */
    public static final aSTCoreResult ILLEGAL_FUNCTION_CALL = new aSTCoreResult(CODE_ILLEGAL_FUNCTION_CALL, "\u95a2\u6570\u306e\u547c\u3073\u51fa\u3057\u9806\u5e8f\u306b\u8aa4\u308a\u304c\u3042\u308b");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #NO_PERMISSION}</li>
     * </ul>
     */
    public static final aSTCoreResult NO_PERMISSION = new aSTCoreResult(CODE_NO_PERMISSION, "\u3053\u306e\u95a2\u6570\u3092\u547c\u3073\u51fa\u3059\u306e\u306b\u5fc5\u8981\u306a\u6a29\u9650\u3092\u6709\u3057\u3066\u3044\u307e\u305b\u3093");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #BUSY}</li>
     * </ul>
     */
    public static final aSTCoreResult BUSY = new aSTCoreResult(CODE_BUSY, "\u65e2\u306b\u8d77\u52d5\u4e2d\u3067\u3059\u3002\u547c\u3073\u51fa\u3057\u306e\u65b9\u6cd5\u3092\u898b\u76f4\u3057\u3066\u304f\u3060\u3055\u3044");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #INTERNAL_ERROR}</li>
     * </ul>
     */
    public static final aSTCoreResult INTERNAL_ERROR = new aSTCoreResult(CODE_INTERNAL_ERROR, "\u5185\u90e8\u3067\u4f55\u3089\u304b\u306e\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #SECURITY_EXCEPTION1}</li>
     * </ul>
     */
    public static final aSTCoreResult SECURITY_EXCEPTION1 = new aSTCoreResult(CODE_SECURITY_EXCEPTION1, "SECURITY_EXCEPTION1");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #SECURITY_EXCEPTION2}</li>
     * </ul>
     */
    public static final aSTCoreResult SECURITY_EXCEPTION2 = new aSTCoreResult(CODE_SECURITY_EXCEPTION2, "SECURITY_EXCEPTION2");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #NETWORK_TIMEOUT}</li>
     * </ul>
     */
    public static final aSTCoreResult NETWORK_TIMEOUT = new aSTCoreResult(CODE_NETWORK_TIMEOUT, "\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u304c\u30bf\u30a4\u30e0\u30a2\u30a6\u30c8\u3057\u307e\u3057\u305f");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #NETWORK_LOGIN_ERROR}</li>
     * </ul>
     */
    public static final aSTCoreResult NETWORK_LOGIN_ERROR = new aSTCoreResult(CODE_NETWORK_LOGIN_ERROR, "\u30ed\u30b0\u30a4\u30f3\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #NOT_REACHABLE}</li>
     * </ul>
     */
    public static final aSTCoreResult NOT_REACHABLE = new aSTCoreResult(CODE_NOT_REACHABLE, "\u3053\u306e\u7aef\u672b\u306f\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u63a5\u7d9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #CANCEL}</li>
     * </ul>
     */
    public static final aSTCoreResult CANCEL = new aSTCoreResult(CODE_CANCEL, "\u3053\u306e\u64cd\u4f5c\u306f\u53d6\u308a\u6d88\u3057\u3055\u308c\u307e\u3057\u305f");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #PASSWORD_UNSETTING}</li>
     * </ul>
     */
    public static final aSTCoreResult PASSWORD_UNSETTING = new aSTCoreResult(CODE_PASSWORD_UNSETTING, "\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #UNKNOWN_ERROR}</li>
     * </ul>
     */
    public static final aSTCoreResult UNKNOWN_ERROR = new aSTCoreResult(CODE_UNKNOWN_ERROR, "\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u3067\u3059");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #MOBILE_NETWORK_NOT_FOUND}</li>
     * </ul>
     */
    public static final aSTCoreResult MOBILE_NETWORK_NOT_FOUND = new aSTCoreResult(CODE_MOBILE_NETWORK_NOT_FOUND, "\u30e2\u30d0\u30a4\u30eb\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u5909\u66f4\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #CANT_LOAD_LIBRARY}</li>
     * </ul>
     */
    public static final aSTCoreResult CANT_LOAD_LIBRARY = new aSTCoreResult(CODE_CANT_LOAD_LIBRARY, "\u30e9\u30a4\u30d6\u30e9\u30ea\u306e\u8aad\u307f\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #NOW_LOGGING}</li>
     * </ul>
     */
    public static final aSTCoreResult NOW_LOGGING = new aSTCoreResult(CODE_NOW_LOGGING, "\u30ed\u30b0\u30a4\u30f3\u51e6\u7406\u4e2d\u306e\u305f\u3081\u3001\u5229\u7528\u3067\u304d\u307e\u305b\u3093");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #CHANGE_PARENTS}</li>
     * </ul>
     */
    public static final aSTCoreResult CHANGE_PARENTS = new aSTCoreResult(CODE_CHANGE_PARENTS, "\u89aa\u30a2\u30d7\u30ea\u304c\u5909\u66f4\u3055\u308c\u307e\u3057\u305f");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #REQUEST_ERROR}</li>
     * </ul>
     */
    public static final aSTCoreResult REQUEST_ERROR = new aSTCoreResult(CODE_REQUEST_ERROR, "Error");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #INVALID_STRING1}</li>
     * </ul>
     */
    public static final aSTCoreResult INVALID_STRING1 = new aSTCoreResult(CODE_INVALID_STRING1, "\u7834\u640d\u3057\u305f\u6587\u5b57\u5217\u3092\u691c\u77e5\u3057\u307e\u3057\u305f");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #INVALID_STRING2}</li>
     * </ul>
     */
    public static final aSTCoreResult INVALID_STRING2 = new aSTCoreResult(CODE_INVALID_STRING2, "\u7834\u640d\u3057\u305f\u6587\u5b57\u5217\u3092\u691c\u77e5\u3057\u307e\u3057\u305f");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #NO_LOGIN_INFO}</li>
     * </ul>
     */
    public static final aSTCoreResult NO_LOGIN_INFO = new aSTCoreResult(CODE_NO_LOGIN_INFO, "\u30ed\u30b0\u30a4\u30f3\u60c5\u5831\u304c\u3042\u308a\u307e\u305b\u3093");
    /**
     * Compatible method:
     * <ul>
     *     <li>{@link aSTCoreResult#getCode()}: {@link #SERVICE_MISMATCH}</li>
     * </ul>
     */
    public static final aSTCoreResult SERVICE_MISMATCH = new aSTCoreResult(CODE_SERVICE_MISMATCH, "\u30b5\u30fc\u30d3\u30b9\u30bf\u30a4\u30d7\u304c\u4e0d\u4e00\u81f4\u3067\u3059");
    // INSTANCES
    private final int code;
    /**
     * Holds DETAIL_UNKNOWN (-1) unless the three-argument constructor supplied a value.
     */
    private final int detailCode;
    /**
     * Predefined descriptions are fixed at class load. INVALID_STRING1 and INVALID_STRING2 share
     * identical text and differ only in code. SECURITY_EXCEPTION1 and SECURITY_EXCEPTION2 use
     * their own names as text.
     */
    private final String description;
    /**
     * Every predefined result uses this form, so each reports DETAIL_UNKNOWN from getDetailCode().
     */
    public aSTCoreResult(int code, String description) {
        this(code, DETAIL_UNKNOWN, description);
    }

    /**
     * No checks are made: the code need not match a CODE_ constant, and the description may be
     * null.
     */
    public aSTCoreResult(int code, int detailCode, String description){
        this.code = code;
        this.detailCode = detailCode;
        this.description = description;
    }
    public String getDescription() {
        return description;
    }
    public int getCode() {
        return code;
    }
    public int getDetailCode() {
        return detailCode;
    }

    @Override
    public String toString() {
        // The detail code is left out. Example: OK prints "0: OK".
        return code + ": " + description;
    }
}
