/*
 * Decides whether the app may launch now. Below Android Q it always allows; otherwise it needs a
 * non-empty allow list, an unlocked and interactive screen, and the top task's package in that
 * list.
 */
package com.lanretix.market.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** フォアグランド状態をチェック */
public class ForegroundChecker {
    /**
     * フォアグランド状態をチェックする
     * ロックされてないかと、画面が点灯されてないかをチェックする
     * 最後にフォアグランドのパッケージが起動可能なパッケージに含まれているかどうかをチェックする
     * @param context コンテキスト
     * @param bootablePackageNames 起動可能なパッケージ名のリスト
     * @return 起動可能な場合true
     */
    public static boolean isBootableActivity(Context context, ArrayList<String> bootablePackageNames) {
        // Below API 29 the lock, screen and task checks are skipped, and true is returned even for
        // a null or empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        if (bootablePackageNames == null || bootablePackageNames.isEmpty()){
            return false;
        }
        if (((KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
            KLog.d(TAG ,"is Locked");
            return false;
        }
        if (!((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isInteractive()) {
            KLog.d(TAG ,"is not Interactive");
            return false;
        }
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Up to ten tasks are requested, but only index 0, the most recent, is read below.
        final List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(10);
        if (runningTasks.isEmpty()) {
            KLog.d(TAG ,"no running task");
            return false;
        }
        final String packageName = runningTasks.get(0).topActivity.getPackageName();
        // An empty name fails. With the list [com.a], a top package com.a returns true and com.b
        // returns false.
        if (TextUtils.isEmpty(packageName)) {
            KLog.d(TAG ,"top package name:" + packageName + " not bootable");
            return false;
        } else if (bootablePackageNames.contains(packageName)) {
            KLog.d(TAG ,"top package name:" + packageName + " bootable");
            return true;
        } else {
            KLog.d(TAG ,"top package name:" + packageName + " not bootable");
            return false;
        }
    }

    private static final String TAG = ForegroundChecker.class.getSimpleName();
}
