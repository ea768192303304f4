/*
 * Removes one installed package named by an Intent extra and reports progress by sending result
 * Bundles under ACTION. start checks in turn that the installer is enabled, that the name is
 * non-empty and that the package is installed. A failure at any step sends one error state and
 * stops. Otherwise start sends START_UNINSTALL and hands the package to the shared
 * ApkInstallManager, whose later onUninstalled or onError callback sends the final state.
 */
package com.lanretix.market.auinitialsetting;

import android.content.Context;
import android.os.Bundle;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.device.ApkInstaller;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;

import java.io.File;

/**
 * 指定のアプリをアンインストールする
 */
public class AppUninstallManager extends AuInitialSettingManagerBase {
    private static final String TAG = "AppUninstallManager";
    /**
     * アプリアンインストール状態を通知するIntentのACTION
     */
    public static final String ACTION = "com.lanretix.market.auinitialsetting.uninstallcpapp.state";
    /**
     * アプリアンインストール状態通知Intentのアプリケーションパッケージ取得用のKEY
     */
    public static final String MARKET_PACKAGE = "MARKET_PACKAGE";
    /**
     * アプリアンインストール状態通知Intentのアプリアンインストール状態取得用のKEY
     */
    public static final String MARKET_APP_UNINSTALL_STATE = "MARKET_APP_UNINSTALL_STATE";
    /**
     * アプリアンインストール状態通知Intentのcategory
     */
    public static final String CATEGORY = android.content.Intent.CATEGORY_DEFAULT;

    /**
     * Intent extra holding the package to remove; start reads it from the Intent given to init,
     * and a missing extra leaves the name null.
     */
    private static final String KEY_UNINSTALL_PACKAGE = "KEY_UNINSTALL_PACKAGE";

    /**
     * 指定アプリをアンインストールする
     */
    public AppUninstallManager(Context context) {
        super(context);
    }

    @Override
    public void start() {

        //インストーラー設定
        mInstaller = new KddiInstaller();
        mDlHelper = new DownloadHelper(mContext.getApplicationContext());
        //パッケージ設定
        this.mUninstallPackageName = mIntent.getStringExtra(KEY_UNINSTALL_PACKAGE);
        //有効チェック
        if (!KddiInstaller.isEnableTruth(mContext.getApplicationContext())) {
            KLog.d(TAG, "KDDIインストーラ無効エラー");
            Bundle bundle = createResult(AppUninstallManager.UninstallState.KDDI_INSTALLER_INVALID_ERROR.getValue());
            sendResult(this.ACTION, bundle);
            return;
        }
        //パラメータチェック
        boolean paramsCheck = checkParams();
        if (!paramsCheck) {
            KLog.d(TAG, "パラメータ不正");
            Bundle bundle = createResult(AppUninstallManager.UninstallState.OTHER_ERROR.getValue());
            sendResult(this.ACTION, bundle);
            return;
        }
        //インストールチェック
        boolean haveSpecifiedApp = haveSpecifiedApp();
        if (!haveSpecifiedApp) {
            KLog.d(TAG, "アンインストール済み");
            Bundle bundle = createResult(AppUninstallManager.UninstallState.ALREADY_UNINSTALLED.getValue());
            sendResult(this.ACTION, bundle);
            return;
        }

        //アンインストール開始

        KLog.d(TAG, "アンインストール開始");
        Bundle bundle = createResult(AppUninstallManager.UninstallState.START_UNINSTALL.getValue());
        sendResult(this.ACTION, bundle);
        // true only means the request was handed to the manager. The final state comes later
        // through the listener, so start returns without sending anything more.
        boolean isUninstalling = uninstallPackage();
        if (!isUninstalling) {
            KLog.d(TAG, "アンインストール失敗");
            bundle = createResult(AppUninstallManager.UninstallState.UNINSTALL_FAILED.getValue());
            // The listener may already be registered when startUninstall throws, so it is removed
            // before reporting failure. Otherwise a later event for this package could send a
            // second final state.
            removeListener();
            sendResult(this.ACTION, bundle);
            return;
        }

    }

    private boolean checkParams() {
        // Rejects both null and empty names; any other string passes, even one that names no
        // installed package.
        if (this.mUninstallPackageName == null || this.mUninstallPackageName.length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    private boolean haveSpecifiedApp() {
        KPackageManager clsPkgManager = new KPackageManager(mContext);
        boolean isInstalled = clsPkgManager.existsPackage(this.mUninstallPackageName);
        return isInstalled;
    }

    /**
     * Returns false only for CriticalException; other exceptions propagate to start's caller.
     */
    private boolean uninstallPackage() {
        ApkInstallManager manager = ApkInstallManager.getInstance();
        try {
            manager.init(mContext, this.mLogicManager);
            // The listener is added before startUninstall so that a result reported during or
            // right after that call still reaches it.
            manager.addListener(mInstallerListener);

            ApplicationInfo target = new ApplicationInfo();
            target.setPackageName(mUninstallPackageName);

            // The request id is the package name's hashCode, so repeated requests for one package
            // use the same id.
            manager.startUninstall(target.getPackageName().hashCode(), target);

            return true;
        } catch (CriticalException e) {
            return false;
        }
    }

    /**
     * アンインストール状態
     */
    public enum UninstallState {
        /**
         * アンインストール開始
         */
        START_UNINSTALL(1),
        /**
         * アンインストール完了
         */
        UNINSTALL_COMPLETE(2),
        /**
         * アンインストール済み
         */
        ALREADY_UNINSTALLED(3),
        /**
         * アンインストール失敗
         */
        UNINSTALL_FAILED(4),
        /**
         * KDDIインストーラー無効エラー
         */
        KDDI_INSTALLER_INVALID_ERROR(6),
        /**
         * その他エラー
         */
        OTHER_ERROR(9);

        /**
         * Codes sent under MARKET_APP_UNINSTALL_STATE; 5, 7 and 8 are not used by any constant.
         */
        private final int value;

        private UninstallState(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Set in start and compared with every listener event. It is non-null whenever the listener is
     * registered, because registration happens only after checkParams passes.
     */
    private String mUninstallPackageName;

    private DownloadHelper mDlHelper;
    private ApkInstaller mInstaller;

    private Bundle createResult(int status) {
        Bundle result = new Bundle();
        result.putString(this.MARKET_PACKAGE, this.mUninstallPackageName);
        result.putInt(this.MARKET_APP_UNINSTALL_STATE, status);
        return result;
    }


    /**
     * インストーラーのイベントを受けるリスナ
     */
    ApkInstallManager.EventListener mInstallerListener = new ApkInstallManager.EventListener() {

        @Override
        public void onPreInstall(String packageName, String appName) {
            //インストール前
        }

        @Override
        public void onConnected(String packageName, String appName) {

        }

        @Override
        public void onInstalled(String packageName, String appName) {

        }

        // The manager is a shared instance, so events for other packages also arrive here and are
        // ignored by this comparison.
        @Override
        public void onUninstalled(String packageName, String appName) {
            //アンインストール完了
            if (mUninstallPackageName.equals(packageName)) {
                KLog.d(TAG, "アンインストール完了");
                removeListener();
                Bundle bundle = createResult(AppUninstallManager.UninstallState.UNINSTALL_COMPLETE.getValue());
                sendResult(AppUninstallManager.this.ACTION, bundle);
            }
        }

        @Override
        public void onProgress(String packageName, String appName, int loadedSize, int totalSize) {

        }

        @Override
        public void onDownloaded(String packageName, String appName, File file) {

        }

        // Reports UNINSTALL_FAILED only for this package; the error and errorCode arguments are
        // not passed on to the receiver.
        @Override
        public void onError(String packageName, String appName, int error, String errorCode) {
            //アンインストール失敗
            if (mUninstallPackageName.equals(packageName)) {
                KLog.d(TAG, "アンインストール失敗");
                removeListener();
                Bundle bundle = createResult(AppUninstallManager.UninstallState.UNINSTALL_FAILED.getValue());
                sendResult(AppUninstallManager.this.ACTION, bundle);
            }
        }

        @Override
        public void onCanceled(String packageName, String appName) {

        }

        @Override
        public boolean isDlOnly() {
            return false;
        }

        @Override
        public void onFinish(String packageName, String appName, boolean inQueue) {

        }

    };

    /**
     * Called once a final state is known, so that this instance stops receiving events from the
     * shared manager.
     */
    private void removeListener() {
        ApkInstallManager manager = ApkInstallManager.getInstance();
        manager.removeListener(mInstallerListener);
    }
}
