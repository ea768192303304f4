/*
 * Immutable holder for a captcha's ID, URL, width and height, all kept as the strings given.
 */
package com.lanretix.android.ast.ASTaCore.model;

public class CaptchaInfo {
    public final String captchaID;
    public final String captchaUrl;
    public final String height;
    public final String width;

    /**
     * Takes width before height, the reverse of the field order.
     */
    public CaptchaInfo(String captchaID, String captchaUrl, String width, String height) {
        this.captchaID = captchaID;
        this.captchaUrl = captchaUrl;
        this.width = width;
        this.height = height;
    }

    public String toString() {
        return "ID:" + this.captchaID + ",url:" + this.captchaUrl + ",width:" + this.width + ",height:" + this.height;
    }
}
