package com.lanretix.android.ast.client.login.logintype;

/**
 * Login pages for any other SIM or none: they lie under html/other/.
 */
public class LoginOther extends LoginType {
    @Override
    public String getPhoneType() {
        return "other";
    }
}
