/*
 * Stores one screen-orientation int in a private shared-preferences file through a process-wide
 * singleton: setOrientation writes it and getOrientation reads it back, or yields portrait when
 * nothing has been stored.
 */
package com.lanretix.android.ast.client.screenorientation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

public class ScreenOrientation {

    private static final String PREFERENCE_NAME = "com.lanretix.android.ast.screen_orientation";
    private static final String KEY_ORIENTATION = "orientation";

    private ScreenOrientation() {
    }

    private static ScreenOrientation ownInstance = new ScreenOrientation();

    public static ScreenOrientation getInstance() {
        return ownInstance;
    }

    public void setOrientation(Context context, int orientation) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_ORIENTATION, orientation);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getOrientation right after already sees the new value.
        editor.apply();
    }

    public int getOrientation(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        // Any stored int comes back unchanged; nothing restricts it to the ActivityInfo constants.
        return pref.getInt(KEY_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
