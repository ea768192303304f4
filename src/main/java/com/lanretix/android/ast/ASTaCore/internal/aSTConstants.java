/*
 * Shared constants: three public status strings, timing values for SMS, remote-login and
 * network-login waits, two public name strings, and an unmodifiable list of deep-link activity
 * class names.
 */
package com.lanretix.android.ast.ASTaCore.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * aSTアプリで使用する定数を定義したクラスを表します.
 */
public final class aSTConstants {
    public static final String WEBVIEW_SUCCESS = "astsuccess";
    public static final String WEBVIEW_ERROR   = "asterror";
    public static final String WEBVIEW_ASTOPEN   = "astopen";

    /**
     * Measured in seconds, unlike the millisecond values below.
     */
    static final long SEND_SMS_WAITING_TIME_SEC = 3;

    /**
     * リモートログイン確認のタイムアウト (1 時間)
     */
    static final long REMOTE_LOGIN_CHECK_TIMEOUT_MSEC = 1 * /* min */60 * /* sec/min */60 * /* msec/sec */1000;
    /**
     * Checks run 4000 ms apart after a first delay of 10000 ms, within the one-hour limit of
     * 3600000 ms.
     */
    static final long REMOTE_LOGIN_CHECK_INTERVAL_MSEC = 4 * /* sec */1000;
    static final long REMOTE_LOGIN_CHECK_FIRST_DELAY_MSEC = 10 * /* sec */1000;

    /**
     * NetworkRequestによるUSER_LOGIN_BY_NETWORKのウェイト時間
     */
    static final int USER_LOGIN_BY_NETWORK_REQUEST_TIMEOUT = 2 * /* sec */1000;

    static final int USER_LOGIN_BY_SMS_TIMEOUT_MSEC = 30 * /* sec */1000;
    /**
     * 1500 ms, while the first delay below is 500 ms and the overall limit is 30000 ms.
     */
    static final int USER_LOGIN_BY_SMS_INTERVAL_MSEC = 3 * 500;
    static final int USER_LOGIN_BY_SMS_FIRST_DELAY_MSEC = 5 * 100;

    public static final String CARRIER_NAME = "KDDI";
    public static final String CARRIER_NAME_AU = "au";

    /**
     * Double-brace initialization builds an anonymous ArrayList subclass. The unmodifiable wrapper
     * makes add or remove throw UnsupportedOperationException.
     */
    static final List<String> DEEP_LINK_ACTIVITIES = Collections.unmodifiableList(new ArrayList<String>() {{
        add("com.lanretix.android.ast.client.scheme.AuIdSettingAndPasswordChangeSchemeActivity");
        add("com.lanretix.android.ast.client.scheme.EasyLoginSchemeActivity");
    }});
}
