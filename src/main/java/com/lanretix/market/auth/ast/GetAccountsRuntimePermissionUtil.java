/*
 * Wraps the GET_ACCOUNTS runtime permission flow for an activity: check it with hasPermission, ask
 * with requestPermission, read the outcome in the activity's result callback through
 * isPermissionGranted, and on refusal call showPermissionGuideDialog to send the user to the app's
 * settings page. Below Android M every check passes and requests do nothing, because permissions
 * there are granted at install time.
 */
package com.lanretix.market.auth.ast;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/**
 * GET_ACCOUNT権限のランタイム処理を担う
 */
class GetAccountsRuntimePermissionUtil {

    /**
     * Request code tagged on the permission request; isPermissionGranted returns false for results
     * carrying any other code.
     */
    private static final int REQUEST_CODE = 1;
    private static final String REQUEST_PERMISSION = Manifest.permission.GET_ACCOUNTS;

    boolean hasPermission(Activity topActivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        if (topActivity.checkSelfPermission(REQUEST_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    void requestPermission(Activity topActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            topActivity.requestPermissions(new String[]{REQUEST_PERMISSION}, REQUEST_CODE);
        }
    }

    boolean isPermissionGranted(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return false;
        // An empty grantResults array, as when the request interaction is interrupted, counts as
        // not granted.
        if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            return false;
        } else {
            return true;
        }
    }

    void showPermissionGuideDialog(final Activity activity) {

        // The dialog appears only on M and above when the framework says no rationale should be
        // shown, which includes the case where the user chose not to be asked again and the system
        // prompt no longer appears.
        if (isSelectedDoNotAskAgain(activity)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setMessage("連絡先のパーミッションがないのでアプリ情報の「許可」から設定してください");
            alertDialog.setPositiveButton("アプリ情報", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Opens this app's own details page in system settings, identified by a
                        // package: URI built from the activity's package name.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+activity.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                }
            });
            alertDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setCancelable(true);
            alertDialog.create().show();
        }
    }

    private boolean isSelectedDoNotAskAgain(Activity activity) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && !activity.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS);
    }
}
