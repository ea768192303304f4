/*
 * Stores two values in a private SharedPreferences file, behind a single shared instance: a parent
 * package name and a RoleType. Each role is persisted as its int code, and getRoleType maps that
 * code back to a role.
 */
package com.lanretix.android.ast.client.loginstatus;

import android.content.Context;
import android.content.SharedPreferences;

public final class ParentStatus {

    /**
     * The explicit int codes are what get stored, not the ordinals or names. Changing a code
     * changes how already-saved values are read back.
     */
    public enum RoleType {
        //Initial値
        INIT(0),

        //クライアントとしては、親としてふるまう
        PARENT(1),

        //クライアントとしては、親＆子としてふるまう
        PARENT_SELF(2),

        //クライアントとしては、子としてふるまう
        CHILD(3),

        ALML(4),

        PARENT_IN_ALML(5),

        CHILD_IN_ALML(6);

        private final int type;

        RoleType(int type) {
            this.type = type;
        }

        int getInt() {
            return type;
        }
    }

    private static final String PREFERENCE_NAME = "com.lanretix.android.ast.parent_status";
    private static final String KEY_ROLE_TYPE = "role_type";
    private static final String KEY_PARENT_PACKAGE = "parent_package";

    private static final ParentStatus ownInstance = new ParentStatus();

    private ParentStatus() {}

    public static ParentStatus getInstance() {
        return ownInstance;
    }

    /**
     * Synchronized on the singleton. apply updates the in-memory preferences at once and writes to
     * disk later, so a following getParent already sees the new package.
     */
    public synchronized void setParent(Context context, String parentPackage) {

        Context parent_context = context;
        SharedPreferences sp = parent_context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(KEY_PARENT_PACKAGE, parentPackage);
        editor.apply();
    }

    public String getParent(Context context) {

        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns "" when no parent package has been set.
        return sp.getString(KEY_PARENT_PACKAGE, "");
    }

    public synchronized void setRoleType(Context context, RoleType type) {

        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_ROLE_TYPE, type.getInt());
        editor.apply();
    }

    public RoleType getRoleType(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // An absent key reads as INIT's code 0, so a fresh install yields INIT.
        int roleTypeInt = sp.getInt(KEY_ROLE_TYPE, RoleType.INIT.getInt());
        switch (roleTypeInt) {
            case 0: return RoleType.INIT;
            case 1: return RoleType.PARENT;
            case 2: return RoleType.PARENT_SELF;
            case 3: return RoleType.CHILD;
            case 4: return RoleType.ALML;
            case 5: return RoleType.PARENT_IN_ALML;
            case 6: return RoleType.CHILD_IN_ALML;
            // Any stored code outside 0 to 6, for example 7 or -1, is read as CHILD_IN_ALML
            // instead of failing.
            default: return RoleType.CHILD_IN_ALML;
        }
    }
}
