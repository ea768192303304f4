/*
 * Maps a pair of connection result code and cocoa result to one of eleven int identifiers for the
 * getToken call. The constructor registers each pair through the inherited addCase, and getId
 * wraps its arguments in a Result and delegates to the inherited lookup.
 */
package com.lanretix.market.login;

import com.lanretix.market.xml.CocoaResult;

/**
 * getTokenの結果（接続結果とcocoa結果の組み合わせ）を識別子に変換する。
 */
public class GetTokenResultHandler extends ObjectSwitcher<Result> {
    /**
     * Identifier values do not follow declaration order (590 maps to 9, 502 to 2), so compare
     * against the constants, not positions.
     */
    public static final int CODE_0_HNY01000 = 1;
    public static final int CODE_590_HNY01000 = 9;
    public static final int CODE_502_NULL = 2;
    public static final int CODE_522_HNY10239 = 3;
    public static final int CODE_533_HNY31011 = 4;
    public static final int CODE_534_HNY31012 = 5;
    public static final int CODE_589_HNY30033 = 8;
    public static final int CODE_599_HNY30032 = 10;
    public static final int CODE_578_HNY31035 = 6;
    public static final int CODE_579_HNY31058 = 7;
    public static final int CODE_567_HNY01000 = 11;

    public GetTokenResultHandler() {
        addCase(CODE_0_HNY01000, new Result(0, CocoaResult.HNY01000));
        addCase(CODE_590_HNY01000, new Result(590, CocoaResult.HNY01000));
        // The 502 case is registered with a null cocoa result, so callers pass a null CocoaResult
        // together with 502 to match it.
        addCase(CODE_502_NULL, new Result(502, null));
        addCase(CODE_522_HNY10239, new Result(522, CocoaResult.HNY10239));
        addCase(CODE_533_HNY31011, new Result(533, CocoaResult.HNY31011));
        addCase(CODE_534_HNY31012, new Result(534, CocoaResult.HNY31012));
        addCase(CODE_589_HNY30033, new Result(589, CocoaResult.HNY30033));
        addCase(CODE_599_HNY30032, new Result(599, CocoaResult.HNY30032));
        addCase(CODE_578_HNY31035, new Result(578, CocoaResult.HNY31035));
        addCase(CODE_579_HNY31058, new Result(579, CocoaResult.HNY31058));
        addCase(CODE_567_HNY01000, new Result(567, CocoaResult.HNY01000));
    }

    public int getId(int connectionResult, CocoaResult cocoaResult) {
        return getId(new Result(connectionResult, cocoaResult));
    }
}
