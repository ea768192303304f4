package com.lanretix.android.ast.client.login.logintype;

/**
 * Login pages for a carrier SIM: they lie under html/au/.
 */
public class LoginAu extends LoginType {
    @Override
    public String getPhoneType() {
        return "au";
    }
}
