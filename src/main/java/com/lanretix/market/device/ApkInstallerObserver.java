package com.lanretix.market.device;

import com.lanretix.market.exception.AppException;

/**
 * Receives results posted by ApkInstaller, always on the Looper thread the installer was built on.
 * Install and update results are INSTALL_ codes, and uninstall results are DELETE_ codes;
 * DefaultInstaller only ever reports success codes.
 */
public interface ApkInstallerObserver {

    /**
     * Notify result of processed install.
     * 
     * @param result processed result
     * @param packageName installing package name
     */
    void onInstallResult(int result, String packageName);

    /**
     * Notify result of processed update.
     * 
     * @param result processed result
     * @param packageName updating package name
     */
    void onUpdateResult(int result, String packageName);

    /**
     * Notify result of processed uninstall.
     * 
     * @param result processed result
     * @param packageName uninstalling package name
     */
    void onUninstallResult(int result, String packageName);

    /**
     * Notify an error occurred when processing.
     * 
     * @param packageName package name
     * @param e exception occurred
     */
    void onError(String packageName, AppException e);

}
