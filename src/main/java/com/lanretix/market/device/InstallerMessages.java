/*
 * Turns ApkInstaller result codes into localized user messages, filling in the app name where the
 * string resource takes one. Install and uninstall codes need separate methods because some values
 * overlap, such as INSTALL_SUCCEEDED and DELETE_SUCCEEDED both being 1.
 */
package com.lanretix.market.device;

import android.content.Context;

import com.lanretix.market.R;

public class InstallerMessages {

    private final Context mContext;

    public InstallerMessages(Context context) {
        super();
        mContext = context;
    }

    public String getInstallMessage(int result, String appName, boolean easySettingFlag) {
        String message;
        switch (result) {
        case ApkInstaller.INSTALL_FAILED_ALREADY_EXISTS:
            message = mContext.getString(R.string.ins_error_already_exists, appName);
            break;
        case ApkInstaller.INSTALL_FAILED_INSUFFICIENT_STORAGE:
            message = mContext.getString(R.string.ins_error_insufficient_storage);
            break;
        case ApkInstaller.INSTALL_FAILED_UNSUPPORTED_APK:
            message = mContext.getString(R.string.ins_error_unsupported_apk, appName);
            break;
        case ApkInstaller.INSTALL_SUCCEEDED:
            message = mContext.getString(R.string.ins_success_installed, appName);
            break;
        // Every install code not listed above uses the generic error text, and it is replaced by
        // the easy-setting text when easySettingFlag is true.
        default:
            message = mContext.getString(R.string.ins_error_other, appName);
            if (easySettingFlag) {
                message = mContext.getString(R.string.ins_error_easy_setting, appName);
            }
            break;
        }
        return message;
    }

    public String getUninstallMessage(int result, String appName) {
        // Stays null for any uninstall code other than the three handled, so callers must handle a
        // null message.
        String message = null;
        switch (result) {
        case ApkInstaller.DELETE_FAILED:
            message = mContext.getString(R.string.unins_error_failed, appName);
            break;
        case ApkInstaller.DELETE_FAILED_NO_EXISTS:
            message = mContext.getString(R.string.unins_error_no_exists, appName);
            break;
        case ApkInstaller.DELETE_SUCCEEDED:
            message = mContext.getString(R.string.ins_success_uninstalled, appName);
            break;
        }
        return message;
    }

}
