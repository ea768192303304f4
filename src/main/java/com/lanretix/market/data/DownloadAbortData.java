package com.lanretix.market.data;

/**
 * 中断情報Entityクラス
 */
public class DownloadAbortData {

    /** アプリケーションID 初期値：null */
    private String applicationId = null;
    /** バイナリハッシュ値 初期値：null */
    private String binaryHash = null;
    /** バイナリハッシュ作成日時 初期値：0 */
    private long createTime = 0;
    /** パッケージ名 */
    private String pkgName = null;
    /** サイズ */
    private int totalSize = 0;

    /**
     * Holds one interrupted download as stored by DownloadAbortManager. A null or 0 field means
     * the value was not stored.
     */
    public String getPkgName() {
        return pkgName;
    }
    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * @return String applicationId
     */
    public String getApplicationId() {
        return applicationId;
    }
    /**
     * @return String binaryHash
     */
    public String getBinaryHash() {
        return binaryHash;
    }
    /**
     * @return long createTime
     */
    public long getCreateTime() {
        // Milliseconds since the epoch, compared with System.currentTimeMillis by
        // DownloadAbortManager. 0 means there is no record.
        return createTime;
    }

    /**
     * 中断時のリクエストバイナリのサイズ
     * @return
     */
    public int getTotalSize() {
        // 0 means the record has no size, and DownloadAbortManager.checkAvailableAbortData deletes
        // such records.
        return totalSize;
    }

    /**
     * @param applicationId セットする applicationId
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
    /**
     * @param binaryHash セットする binaryHash
     */
    public void setBinaryHash(String binaryHash) {
        this.binaryHash = binaryHash;
    }
    /**
     * @param createTime セットする createTime
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * 中断時のリクエストバイナリのサイズを設定
     * @param totalSize
     */
    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
