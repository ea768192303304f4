/*
 * Holds result codes for success and error, and key names for an error message, access token and
 * secret.
 */
package com.lanretix.market.auth.ast;

public class AstConstants {

    public static final int SUCCESS = 100;
    public static final int ERROR = 110;

    public static final String KEY_ERROR_MESSAGE = "KEY_ERROR_MESSAGE";
    public static final String KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN";
    public static final String KEY_ACCESS_TOKEN_SECRET = "KEY_ACCESS_TOKEN_SECRET";

}
