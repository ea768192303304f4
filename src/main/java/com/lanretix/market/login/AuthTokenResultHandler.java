/*
 * Maps a pair of connection result code and cocoa result to one of ten int identifiers for the
 * authentication token call. The constructor registers every pair through the inherited addCase,
 * and getId wraps its two arguments in a Result and looks that up through the inherited getId.
 */
package com.lanretix.market.login;

import com.lanretix.market.xml.CocoaResult;

/**
 * 認証結果（接続結果とcocoa結果の組み合わせ）を識別子に変換する。
 */
public class AuthTokenResultHandler extends ObjectSwitcher<Result> {
    public static final int CODE_0_HNY01000 = 1;
    /**
     * Connection code 533 is registered with two cocoa results, so the cocoa result is needed to
     * tell identifier 2 from 3.
     */
    public static final int CODE_533_HNY14004 = 2;
    public static final int CODE_533_HNY14005 = 3;
    public static final int CODE_534_HNY14006 = 4;
    public static final int CODE_588_HNY14003 = 5;
    public static final int CODE_588_HNY14007 = 6;
    public static final int CODE_589_HNY14009 = 7;
    public static final int CODE_590_HNY01000 = 8;
    public static final int CODE_599_HNY30032 = 9;
    public static final int CODE_567_HNY01000 = 10;

    public AuthTokenResultHandler() {
        addCase(CODE_0_HNY01000, new Result(0, CocoaResult.HNY01000));
        addCase(CODE_533_HNY14004, new Result(533, CocoaResult.HNY14004));
        addCase(CODE_533_HNY14005, new Result(533, CocoaResult.HNY14005));
        addCase(CODE_534_HNY14006, new Result(534, CocoaResult.HNY14006));
        addCase(CODE_588_HNY14003, new Result(588, CocoaResult.HNY14003));
        addCase(CODE_588_HNY14007, new Result(588, CocoaResult.HNY14007));
        addCase(CODE_589_HNY14009, new Result(589, CocoaResult.HNY14009));
        addCase(CODE_590_HNY01000, new Result(590, CocoaResult.HNY01000));
        addCase(CODE_599_HNY30032, new Result(599, CocoaResult.HNY30032));
        addCase(CODE_567_HNY01000, new Result(567, CocoaResult.HNY01000));
    }

    /**
     * Example: getId(588, CocoaResult.HNY14007) builds Result(588, HNY14007), the pair registered
     * under CODE_588_HNY14007, which is 6.
     */
    public int getId(int connectionResult, CocoaResult cocoaResult) {
        return getId(new Result(connectionResult, cocoaResult));
    }
}
