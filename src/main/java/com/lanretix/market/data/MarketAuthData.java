/*
 * Holds a market authentication string and a long nextUpdate value as a plain mutable pair with no
 * checks; both are null or 0 until set.
 */
package com.lanretix.market.data;

public class MarketAuthData {

    private String marketAuth;          // マーケット認証データ
    private long nextUpdate;            // マーケット認証データの更新時間

    public String getMarketAuth() {
        return marketAuth;
    }
    public void setMarketAuth(String marketAuth) {
        this.marketAuth = marketAuth;
    }
    public long getNextUpdate() {
        return nextUpdate;
    }
    public void setNextUpdate(long nextUpdate) {
        this.nextUpdate = nextUpdate;
    }
}
