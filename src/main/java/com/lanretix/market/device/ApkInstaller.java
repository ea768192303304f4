package com.lanretix.market.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.InstallerDisabledException;

import java.io.File;

/**
 * A class to control install (update or uninstall) APKs.
 */
public abstract class ApkInstaller {

    /**
     * DefaultInstaller does not use these values. It declares its own ACTION_ constants, with
     * values 0 to 2, which hide these.
     */
    public static final int ACTION_INSTALL = 1;

    public static final int ACTION_UPDATE = 2;

    public static final int ACTION_UNINSTALL = 3;

    /**
     * Succeeded install or update.
     */
    public static final int INSTALL_SUCCEEDED = 1;

    /**
     * Failed install or update. (already exists)
     */
    public static final int INSTALL_FAILED_ALREADY_EXISTS = -1;

    /**
     * Failed install or update. (conflicting provider)
     */
    public static final int INSTALL_FAILED_CONFLICTING_PROVIDER = -2;

    /**
     * Failed install or update. (unsupported apk)
     */
    public static final int INSTALL_FAILED_UNSUPPORTED_APK = -3;

    /**
     * Failed install or update. (insufficient storage)
     */
    public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = -4;

    /**
     * Failed install or update. (parse to apk)
     */
    public static final int INSTALL_FAILED_INVALID_APK = -5;

    /**
     * Failed install or update. (certifies APK)
     */
    public static final int INSTALL_FAILED_INVALID_CERTIFICATES = -6;

    /**
     * Failed install or update. (parse to URI)
     */
    public static final int INSTALL_FAILED_INVALID_URI = -7;

    /**
     * Failed install or update. (unexpected exception)
     */
    public static final int INSTALL_FAILED_UNEXPECTED_EXCEPTION = -8;

    /**
     * Failed install or update. (external error)
     */
    public static final int INSTALL_FAILED_EXTERNAL_ERROR = -9;

    /**
     * Succeeded uninstall.
     */
    public static final int DELETE_SUCCEEDED = 1;

    /**
     * Failed uninstall. (generic error)
     */
    public static final int DELETE_FAILED = -1;

    /**
     * Failed uninstall. (not install)
     */
    public static final int DELETE_FAILED_NO_EXISTS = -2;

    /**
     * Handler for notifying message to listener.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());

    private ApkInstallerObserver mListener = null;

    private StatusListener mStatusListener = null;

    /** Device option setting value install location */
    private int mInstallLocationSetting = 3;

    /**
     * Listener for notifying event of when the module is ready or not.
     */
    public interface StatusListener {

        /**
         * The module is ready to service.
         */
        void onReady();

        /**
         * The module is unable to service for a brief moment.
         */
        void onUnready();
    }

    /**
     * Initialize the module.
     * 
     * @throws Exception when initialize failed
     */
    public final void init(Context context, StatusListener listener)
            throws Exception {
        // The listener is set before the subclass init runs, so a ready() posted from inside init
        // still reaches it.
        mStatusListener = listener;
        init(context);
    }

    /**
     * Called when initialize the module.
     * 
     * @throws Exception when initialize failed
     */
    protected abstract void init(Context context) throws Exception;

    /**
     * Release the module.
     * 
     * @param context context
     */
    public void release(Context context) {
        // Status notifications posted but not yet run are dropped after this, because each one
        // reads mStatusListener only when it runs.
        mStatusListener = null;
    }

    /**
     * Is the module ready for service.
     * 
     * @return true if ready
     */
    public abstract boolean isReady();

    /**
     * Notify the module is ready for service.
     */
    public final void ready() {
        // May be called from any thread. The listener runs later on the Looper of the thread that
        // constructed this installer, so construction must happen on a thread that has a Looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStatusListener != null) {
                    mStatusListener.onReady();
                }
            }
        });
    }

    /**
     * Notify the module is not ready for service.
     */
    public final void unready() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStatusListener != null) {
                    mStatusListener.onUnready();
                }
            }
        });
    }

    /**
     * Set the listener for notify processing result.
     * 
     * @param listener listener for processing result
     */
    public final void setListener(ApkInstallerObserver listener) {
        // Install and update results use INSTALL_ codes, and uninstall results use DELETE_ codes.
        // The two sets overlap: 1 means success in both, and -1 means a failure in both. A code
        // therefore only has meaning together with the callback it arrives in.
        mListener = listener;
    }

    /**
     * Install APK.
     * 
     * @param packageName installing package name
     * @param file installation APK file
     * @param enableCopy copy flag
     * @throws InstallerDisabledException when the installer is disabled
     */
    public abstract void installPackage(String packageName, File file,
            boolean enableCopy) throws InstallerDisabledException;

    /**
     * Update APK.
     * 
     * @param packageName installing package name
     * @param file installation APK file
     * @param enableCopy copy flag
     * @throws InstallerDisabledException when the installer is disabled
     */
    public abstract void updatePackage(String packageName, File file,
            boolean enableCopy) throws InstallerDisabledException;

    /**
     * Uninstall APK.
     * 
     * @param packageName uninstalling package name
     * @throws InstallerDisabledException when the installer is disabled
     */
    public abstract void uninstallPackage(String packageName)
            throws InstallerDisabledException;

    /**
     * Is the module is supported silently mode.
     * 
     * @return true if supported
     */
    public abstract boolean isSupportedSilentMode();

    /**
     * Is the module is enabled.
     * 
     * @param context context
     * @return true if enabled
     */
    public abstract boolean isEnabled(Context context);

    /**
     * Notify processing result of install.
     * 
     * @param result processing result
     * @param packageName installing package name
     */
    protected void callOnInstall(final int result, final String packageName) {
        // mListener is read when the message runs, not when it is posted. A result posted before
        // setListener(null) is dropped, and one posted before any listener is set reaches
        // whichever listener is present at run time.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInstallResult(result, packageName);
                }
            }
        });
    }

    /**
     * Notify processing result of update.
     * 
     * @param result processing result
     * @param packageName updating package name
     */
    protected void callOnUpdate(final int result, final String packageName) {
        // Same delivery rules as callOnInstall.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onUpdateResult(result, packageName);
                }
            }
        });
    }

    /**
     * Notify processing result of uninstall.
     * 
     * @param result processing result
     * @param packageName uninstalling package name
     */
    protected void callOnUninstall(final int result, final String packageName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onUninstallResult(result, packageName);
                }
            }
        });
    }

    /**
     * Notify processing exception.
     * 
     * @param packageName package name
     * @param e exception
     */
    protected void callOnError(final String packageName, final AppException e) {
        // Errors go through the same handler queue as results, so they arrive in posting order
        // relative to them.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(packageName, e);
                }
            }
        });
    }

    /**
     * Set the device option setting value of install location.
     *
     */
    public void setInstallLocationSetting(int installLocationSetting) {
        // There is no range check. The value is stored as given and returned unchanged by
        // getInstallationSetting.
        this.mInstallLocationSetting = installLocationSetting;
    }
    public int getInstallationSetting() {
        return this.mInstallLocationSetting;
    }
}
