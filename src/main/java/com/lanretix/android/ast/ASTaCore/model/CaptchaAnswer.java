/*
 * Immutable pair of captcha ID and answer; validate reports true only when both are non-empty, and
 * both must be non-null for it to run.
 */
package com.lanretix.android.ast.ASTaCore.model;

public class CaptchaAnswer {
    public final String id;
    public final String answer;

    public CaptchaAnswer(String id, String answer) {
        this.id = id;
        this.answer = answer;
    }

    public boolean validate() {
        return !this.id.equals("") && !this.answer.equals("");
    }

    public String toString() {
        return "ID:" + this.id + ",answer:" + this.answer;
    }
}
