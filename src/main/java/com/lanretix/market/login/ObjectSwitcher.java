/*
 * Maps registered objects back to integer ids by equality, returning DEFAULT when no registered
 * object matches.
 */
package com.lanretix.market.login;

import java.util.HashMap;
import java.util.Map;

/**
 * オブジェクトから数値に変換しするためのユーティリティクラス<br>
 * addCaseで数値と比較オブジェクトを登録し、getIdでオブジェクトから数値を取得します。<br>
 * 例えば、ユーザが適当なクラスを作り、それをオブジェクトとして登録することでクラスから数値への
 * 変換を行うことができます。<br>
 */
public class ObjectSwitcher<T> {
    // 型T と数値を対応付ける Map
    private Map<Integer, T> mCases = new HashMap<Integer, T>();

    // マッチするオブジェクトがなかったとき、返す値
    public static final int DEFAULT = Integer.MIN_VALUE;

    public ObjectSwitcher() {
        // DEFAULT is pre-mapped to null and addCase rejects it, so a non-null search object whose
        // equals follows the standard contract never matches it.
        mCases.put(DEFAULT, null);
    }

    /**
     * オブジェクトと数値の対応付を登録します。
     */
    protected void addCase(int id, T converter) {
        if (id != DEFAULT) {
            mCases.put(id, converter);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * @param dest 判定対象
     * @return マッチするid。マッチオブジェクトがない場合はDEFAULTを返します。
     */
    public int getId(T dest) {
        // Scans every entry with dest.equals, so dest must not be null. If two ids hold equal
        // objects, which id is returned depends on HashMap iteration order.
        for (int id : mCases.keySet()) {
            if (dest.equals(mCases.get(id))) {
                return id;
            }
        }
        return DEFAULT;
    }
}
