/*
 * Wraps an ApplicationInfo with a checkbox state, one of the CHECK_BOX_* values, and a download
 * flag. Items start in CHECK_BOX_INIT with no download under way.
 */
package com.lanretix.market.easysetting;

import com.lanretix.market.data.ApplicationInfo;

public class EasySettingAppInfo {

    public static final int CHECK_BOX_INIT = 0;
    public static final int CHECK_BOX_OFF = 1;
    public static final int CHECK_BOX_ON = 2;
    public static final int CHECK_BOX_ALL_SELECT = 3;
    private ApplicationInfo mAppInfo;
    /**
     * The CHECK_BOX_OFF default is always replaced by CHECK_BOX_INIT in the constructor.
     */
    private int checkInstallState = CHECK_BOX_OFF;
    private boolean downloadState = false;

    public EasySettingAppInfo(ApplicationInfo appInfo) {
        mAppInfo = appInfo;
        checkInstallState = CHECK_BOX_INIT;
    }

    public ApplicationInfo getAppInfo() {
        return mAppInfo;
    }

    public void setCheckInstallState(int state) {
        checkInstallState = state;
    }

    public int getCheckInstallState() {
        return checkInstallState;
    }

    public void setDownloadState(boolean state) {
        downloadState = state;
    }

    public boolean getDownloadState() {
        return downloadState;
    }

}
