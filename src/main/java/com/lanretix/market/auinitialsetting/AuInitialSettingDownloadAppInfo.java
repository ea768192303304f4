/*
 * Mutable holder for the values one download request needs, each with a plain getter and setter.
 * Setters store what they are given without any check, so null strings and any int are kept as is.
 */
package com.lanretix.market.auinitialsetting;

/**
 * 初期設定画面でDLインタフェースを使用してダウンロードを行う場合の、
 * ダウンロードに必要なアプリ情報を管理するクラスです。
 */
public class AuInitialSettingDownloadAppInfo {
    /**
     * String fields stay null until their setters are called.
     */
    private String returnPackage;
    private String returnClass;
    private String applicationId;
    /**
     * Unset, deliveryType reads as 0.
     */
    private int deliveryType;
    private String referer;
    private String ga;
    private String statusId;
    /**
     * isSuccess starts false, as does isDownloadOnly below, so both report false until set.
     */
    private boolean isSuccess;
    private boolean isDownloadOnly = false;

    public void setReturnPackage(final String returnPackage) {
        this.returnPackage = returnPackage;
    }

    public String getReturnPackage() {
        return returnPackage;
    }

    public void setReturnClass(final String returnClass) {
        this.returnClass = returnClass;
    }

    public String getReturnClass() {
        return returnClass;
    }

    public void setApplicationId(final String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setDeliveryType(final int deliveryType) {
        this.deliveryType = deliveryType;
    }

    public int getDeliveryType() {
        return deliveryType;
    }

    public void setReferer(final String referer) {
        this.referer = referer;
    }

    public String getReferer() {
        return referer;
    }

    public void setGa(final String ga) {
        this.ga = ga;
    }

    public String getGa() {
        return ga;
    }

    public void setSuccess(final boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * Independent of the success flag; setting one never changes the other.
     */
    public void setDownloadOnly(final boolean isDownloadOnly) {
        this.isDownloadOnly = isDownloadOnly;
    }

    public boolean isDownloadOnly() {
        return isDownloadOnly;
    }

    public void setStatusId(final String statusId) {
        this.statusId = statusId;
    }

    public String getStatusId() {
        return statusId;
    }
}
