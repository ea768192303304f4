/*
 * Installs, updates and uninstalls by starting the system's interactive package activities, so
 * every operation needs user confirmation and silent mode is never supported. Each request records
 * the package name with its action in mActionMap before the activity starts. The registered
 * receiver matches later package-added or package-removed broadcasts against that map, reports
 * success through the base class callbacks and removes the entry. The receiver is registered in
 * init and unregistered in release. The only results reported in this code are success codes and
 * ActivityNotFoundException errors.
 */
package com.lanretix.market.device;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.lanretix.market.exception.ContinuableException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DefaultInstaller extends ApkInstaller {

    public static final String APK_TYPE = "application/vnd.android.package-archive";
    public static final String SCHEME = "package";

    private Context mContext = null;

    /**
     * Keyed by the package name the caller passed in; a second request for the same package
     * overwrites the pending action.
     */
    private Map<String, Integer> mActionMap = new HashMap<String, Integer>();

    private final AppInstallReceiver mAppInstallReceiver = new AppInstallReceiver();

    /**
     * These 0 to 2 values hide the base class constants 1 to 3 inside this class, and are the
     * values stored in mActionMap.
     */
    public static final int ACTION_INSTALL = 0;
    public static final int ACTION_UPDATE = 1;
    public static final int ACTION_UNINSTALL = 2;

    /**
     * Constructor.
     */
    public DefaultInstaller() {
        super();
    }

    @Override
    protected void init(Context context) throws Exception {
        mContext = context;

        // The receiver is registered before ready() posts the ready notification, so broadcasts
        // are caught from the first request on.
        mAppInstallReceiver.startReceive(context);

        ready();
    }

    @Override
    public void release(Context context) {
        super.release(context);

        mAppInstallReceiver.stopReciever(context);

        unready();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void installPackage(String packageName, File file, boolean enableCopy) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), APK_TYPE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // The entry is stored before startActivity, so a broadcast that arrives quickly still
            // finds it.
            mActionMap.put(packageName, ACTION_INSTALL);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callOnError(packageName, new ContinuableException(e));
        }
    }

    @Override
    public void updatePackage(String packageName, File file, boolean enableCopy) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), APK_TYPE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mActionMap.put(packageName, ACTION_UPDATE);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callOnError(packageName, new ContinuableException(e));
        }
    }

    @Override
    public void uninstallPackage(String packageName) {
        Intent i = new Intent(Intent.ACTION_DELETE);
        // Builds a URI such as "package:com.example.app" from the package name.
        i.setData(Uri.fromParts(SCHEME, packageName, null));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mActionMap.put(packageName, ACTION_UNINSTALL);
            mContext.startActivity(i);
        } catch (ActivityNotFoundException e) {
            callOnError(packageName, new ContinuableException(e));
        }
    }

    @Override
    public boolean isSupportedSilentMode() {
        return false;
    }

    @Override
    public boolean isEnabled(Context context) {
        return true;
    }

    private class AppInstallReceiver extends BroadcastReceiver {

        public void startReceive(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Restricts the filter to package URIs, which is the form in which package-added and
            // package-removed broadcasts carry the package name.
            filter.addDataScheme(SCHEME);
            context.registerReceiver(this, filter);
        }

        public void stopReciever(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String packageName = getPackageName(intent);

            // Broadcasts for packages with no pending request, including those installed
            // elsewhere, are ignored.
            Integer actionInt = mActionMap.get(packageName);
            if (actionInt == null) {
                return;
            }

            // An install or update is completed only by package-added; a package-removed broadcast
            // for a pending update leaves the entry in place.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (actionInt == ACTION_INSTALL) {
                    callOnInstall(INSTALL_SUCCEEDED, packageName);
                    mActionMap.remove(packageName);
                } else if (actionInt == ACTION_UPDATE) {
                    callOnUpdate(INSTALL_SUCCEEDED, packageName);
                    mActionMap.remove(packageName);
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                if (actionInt == ACTION_UNINSTALL) {
                    callOnUninstall(DELETE_SUCCEEDED, packageName);
                    mActionMap.remove(packageName);
                }
            }
        }

        private String getPackageName(Intent intent) {
            Uri data = intent.getData();
            if (data == null) {
                return null;
            } else {
                // For "package:com.example.app" this returns "com.example.app", matching the map
                // key.
                return data.getSchemeSpecificPart();
            }
        }
    }

}
