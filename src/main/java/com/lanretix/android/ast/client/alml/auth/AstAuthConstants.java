package com.lanretix.android.ast.client.alml.auth;

/**
 * Error codes of the au ID authenticator app (KEY_ERROR_CODE, unsigned) and the codes its error
 * messages carry in their last parentheses.
 */
public final class AstAuthConstants {
    public static final int AST_RESULT_CODE_CREATE_ACCOUNT_ERROR = 2813;
    public static final int AST_RESULT_CODE_ICCARD_UNMOUNT_ERROR = 2811;
    public static final int AST_RESULT_CODE_NO_ENCRYPT_DATA = 2801;
    public static final int AST_RESULT_CODE_TIME_UNMATCH = 2820;

    /** Searched for in the message as a regular expression. */
    public static final String AST_RESULT_MESSAGE_CREATE_ACCOUNT_ERROR = "AST2813";
    public static final String AST_RESULT_MESSAGE_ICCARD_UNMOUNT_ERROR = "AST2811";
    public static final String AST_RESULT_MESSAGE_NO_ENCRYPT_DATA = "AST2801";
}
