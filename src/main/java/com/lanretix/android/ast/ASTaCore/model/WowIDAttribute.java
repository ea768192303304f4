/*
 * Immutable wrapper for one user attribute string, printed by toString as userAttr: followed by
 * the value.
 */
package com.lanretix.android.ast.ASTaCore.model;

public class WowIDAttribute {
    public final String userAttr;

    public WowIDAttribute(String userAttr) {
        this.userAttr = userAttr;
    }

    public String toString() {
        return "userAttr:" + this.userAttr;
    }
}
