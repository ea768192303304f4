/*
 * Immutable invitation type and hash; the constructor takes type first, and validate is true only
 * when both are non-empty, so both must be non-null.
 */
package com.lanretix.android.ast.ASTaCore.model;

public class InvitationInfo {
    public final String hash;
    public final String type;

    public InvitationInfo(String type, String hash) {
        this.type = type;
        this.hash = hash;
    }

    public boolean validate() {
        return !this.type.equals("") && !this.hash.equals("");
    }

    public String toString() {
        return "type:" + this.type + ",hash:" + this.hash;
    }
}
