/*
 * Pairs an ID with its password; both fields are set once.
 */
package com.lanretix.market.login;

/**
 * au IDとパスワード。
 */
public class IdPw {
    public final String id;
    public final String pw;

    public IdPw(String id, String pw) {
        this.id = id;
        this.pw = pw;
    }
}
