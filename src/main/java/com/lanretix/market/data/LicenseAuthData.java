/*
 * Holds license authentication results as a Serializable bean with no logic beyond plain getters
 * and setters. Apart from packageName, the fields form two parallel groups: one for the package's
 * own result and one prefixed market. Each group carries the result text, a cache time, an elapsed
 * time, a creation time held as text, a seed and six int status values. Only the first group has
 * cacheExtendPeriodFlg. Every instance field starts as null or 0 until it is set.
 */
package com.lanretix.market.data;

import java.io.Serializable;

public class LicenseAuthData implements Serializable {

    /**
     * serial ver uid
     */
    private static final long serialVersionUID = 1L;

    private String packageName;         // パッケージ

    private String licenseAuthInfo;     // ライセンス認証結果データ
    /**
     * cacheTime and elapsedTime are longs while createTime is text. Their units and format come
     * from the code that fills them and are not checked here.
     */
    private long cacheTime;             // キャッシュ時間
    private long elapsedTime;           // ライセンス認証結果データ取得時の経過時間
    private String createTime;          // ライセンス認証結果データ作成日時
    /**
     * Held as a String rather than a boolean, so callers compare text. It has no market
     * counterpart.
     */
    private String cacheExtendPeriodFlg;// キャッシュ超過期間中にキャッシュの有効期限を延ばすかのフラグ
    private String seed;                // ライセンス認証結果データのシード値
    /**
     * The six status ints carry codes whose meanings are defined elsewhere. 0 is also the value of
     * a field that was never set, so the two cases cannot be told apart.
     */
    private int accountStatus;          // 日・月会員権限の種別
    private int buStatus;               // 契約者権限のステータス
    private int premiumStatus;          // プレミアム権限のステータス
    private int auFlg;                  // AU権限フラグ
    private int logStatus;              // ランログ権限
    private int uqFlg;                  // UQ権限フラグ

    /**
     * The market group mirrors the fields above one for one, except that it has no cache-extension
     * flag. Its seed is declared separately as marketSeed.
     */
    private String marketLicenseAuthInfo; // マーケットライセンス認証結果データ
    private long marketCacheTime;       // マーケットキャッシュ時間
    private long marketElapsedTime;     // マーケットライセンス認証結果データ取得時の経過時間
    private String marketCreateTime;    // マーケットライセンス認証結果データ作成日時
    private int marketAccountStatus;    // マーケット日・月会員権限の種別
    private int marketBuStatus;         // マーケット契約者権限のステータス
    private int marketPremiumStatus;    // マーケットプレミアム権限のステータス
    private int marketAuFlg;            // マーケットAU権限フラグ
    private int marketLogStatus;        // マーケットランログ権限
    private int marketUqFlg;            // マーケットUQ権限フラグ

    private String marketSeed;          // マーケットライセンス認証結果データのシード値


    /**
     * Accessors store and return references exactly as given, with no copying, validation or null
     * checks.
     */
    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public String getLicenseAuthInfo() {
        return licenseAuthInfo;
    }
    public void setLicenseAuthInfo(String licenseAuthInfo) {
        this.licenseAuthInfo = licenseAuthInfo;
    }
    public long getCacheTime() {
        return cacheTime;
    }
    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }
    public long getElapsedTime() {
        return elapsedTime;
    }
    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
    public String getCreateTime() {
        return createTime;
    }
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
    public int getAccountStatus() {
        return accountStatus;
    }
    public void setAccountStatus(int accountStatus) {
        this.accountStatus = accountStatus;
    }
    public int getBuStatus() {
        return buStatus;
    }
    public void setBuStatus(int buStatus) {
        this.buStatus = buStatus;
    }
    public int getPremiumStatus() {
        return premiumStatus;
    }
    public void setPremiumStatus(int premiumStatus) {
        this.premiumStatus = premiumStatus;
    }
    public int getLogStatus() {
        return logStatus;
    }
    public void setLogStatus(int logStatus) {
        this.logStatus = logStatus;
    }
    public String getMarketLicenseAuthInfo() {
        return marketLicenseAuthInfo;
    }
    public void setMarketLicenseAuthInfo(String marketLicenseAuthInfo) {
        this.marketLicenseAuthInfo = marketLicenseAuthInfo;
    }
    public long getMarketCacheTime() {
        return marketCacheTime;
    }
    public void setMarketCacheTime(long marketCacheTime) {
        this.marketCacheTime = marketCacheTime;
    }
    public long getMarketElapsedTime() {
        return marketElapsedTime;
    }
    public void setMarketElapsedTime(long marketElapsedTime) {
        this.marketElapsedTime = marketElapsedTime;
    }
    public String getMarketCreateTime() {
        return marketCreateTime;
    }
    public void setMarketCreateTime(String marketCreateTime) {
        this.marketCreateTime = marketCreateTime;
    }
    public int getMarketAccountStatus() {
        return marketAccountStatus;
    }
    public void setMarketAccountStatus(int marketAccountStatus) {
        this.marketAccountStatus = marketAccountStatus;
    }
    public int getMarketBuStatus() {
        return marketBuStatus;
    }
    public void setMarketBuStatus(int marketBuStatus) {
        this.marketBuStatus = marketBuStatus;
    }
    public int getMarketPremiumStatus() {
        return marketPremiumStatus;
    }
    public void setMarketPremiumStatus(int marketPremiumStatus) {
        this.marketPremiumStatus = marketPremiumStatus;
    }
    public int getMarketLogStatus() {
        return marketLogStatus;
    }
    public void setMarketLogStatus(int marketLogStatus) {
        this.marketLogStatus = marketLogStatus;
    }
    /**
     * The accessors from here down are grouped out of field order, but each still reads and writes
     * only its own field.
     */
    public String getCacheExtendPeriodFlg() {
        return cacheExtendPeriodFlg;
    }
    public void setCacheExtendPeriodFlg(String cacheExtendPeriodFlg) {
        this.cacheExtendPeriodFlg = cacheExtendPeriodFlg;
    }
    public String getSeed() {
        return seed;
    }
    public void setSeed(String seed) {
        this.seed = seed;
    }
    public String getMarketSeed() {
        return marketSeed;
    }

    public void setMarketSeed(String marketSeed) {
        this.marketSeed = marketSeed;
    }
    public int getAuFlg() {
        return auFlg;
    }
    public void setAuFlg(int auFlg) {
        this.auFlg = auFlg;
    }
    public int getUqFlg() {
        return uqFlg;
    }
    public void setUqFlg(int uqFlg) {
        this.uqFlg = uqFlg;
    }
    public int getMarketAuFlg() {
        return marketAuFlg;
    }
    public void setMarketAuFlg(int marketAuFlg) {
        this.marketAuFlg = marketAuFlg;
    }
    public int getMarketUqFlg() {
        return marketUqFlg;
    }
    public void setMarketUqFlg(int marketUqFlg) {
        this.marketUqFlg = marketUqFlg;
    }
}
