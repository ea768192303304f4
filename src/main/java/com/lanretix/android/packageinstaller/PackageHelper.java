package com.lanretix.android.packageinstaller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * this class will transmit local file(apk) to KddiPackageInstallerService to
 * install.
 */
public class PackageHelper {
    /**
     * The action, extra keys and component names must match what the installer service reads.
     */
    static final String ACTION_INSTALLER_SERVICE = "com.lanretix.android.packageinstaller.service.Action";
    static final String KEY_CALLBACK = "key_callback";
    static final String KEY_FLAGS = "key_flags";
    static final String KEY_PACKAGENAME = "key_packagename";
    static final String KEY_METHOD = "key_method";

    static final String PACKAGE = "com.lanretix.android.packageinstaller";
    /**
     * The intent names this class in PACKAGE explicitly, so only that service receives it.
     */
    static final String SERVICE = PACKAGE + ".KddiPackageInstallerService";

    /**
     * Tells the service which operation to run and which callback slot is filled. 1 and 3 use
     * IKddiPackageInstallerCallback; 2 and 4 use IKddiPackageInstallerCallback2.
     */
    static final int PARAM_METHOD_INSTALL = 1;
    static final int PARAM_METHOD_INSTALLFW = 2;
    static final int PARAM_METHOD_UPDATE = 3;
    static final int PARAM_METHOD_UPDATEFW = 4;

    /**
     * Install a local file(apk).
     *
     * @param packageURI local file Uri path.
     * @param observer callback.
     * @param flags Installation flags.
     * @param installerPackageName Optional package name of the installer
     *            package.
     */
    public static void installPackage(Context context, Uri packageURI,
            IKddiPackageInstallerCallback observer,
            int flags, String installerPackageName) {

        // A null observer makes getServiceIntent throw IllegalArgumentException before any service
        // is started.
        Intent intent = getServiceIntent(context, packageURI, observer, null, flags,
                installerPackageName);
        intent.putExtra(KEY_METHOD, PARAM_METHOD_INSTALL);
        // Returns at once. The result arrives later through the observer.
        context.startService(intent);
    }

    /**
     * Install a local file(apk), reporting through IKddiPackageInstallerCallback2.
     *
     * @param packageURI local file Uri path.
     * @param observer callback.
     * @param flags Installation flags.
     * @param installerPackageName Optional package name of the installer
     *            package.
     */
    public static void installPackageWithFw(Context context, Uri packageURI,
            IKddiPackageInstallerCallback2 observer,
            int flags, String installerPackageName) {

        // The observer goes in the second slot. The first stays null.
        Intent intent = getServiceIntent(context, packageURI, null, observer, flags,
                installerPackageName);
        intent.putExtra(KEY_METHOD, PARAM_METHOD_INSTALLFW);
        context.startService(intent);
    }

    /**
     * Update a local file(apk).
     *
     * @param packageURI local file Uri path.
     * @param observer callback.
     * @param flags Installation flags.
     * @param installerPackageName Optional package name of the installer
     *            package.
     */
    public static void updatePackage(Context context, Uri packageURI,
            IKddiPackageInstallerCallback observer,
            int flags, String installerPackageName) {

        Intent intent = getServiceIntent(context, packageURI, observer, null, flags,
                installerPackageName);
        intent.putExtra(KEY_METHOD, PARAM_METHOD_UPDATE);
        context.startService(intent);
    }

    /**
     * Update a local file(apk), reporting through IKddiPackageInstallerCallback2.
     *
     * @param packageURI local file Uri path.
     * @param observer callback.
     * @param flags Installation flags.
     * @param installerPackageName Optional package name of the installer
     *            package.
     */
    public static void updatePackageWithFw(Context context, Uri packageURI,
            IKddiPackageInstallerCallback2 observer,
            int flags, String installerPackageName) {

        Intent intent = getServiceIntent(context, packageURI, null, observer, flags,
                installerPackageName);
        intent.putExtra(KEY_METHOD, PARAM_METHOD_UPDATEFW);
        context.startService(intent);
    }

    /**
     * Stop the KddiPackageInstaller service.
     *
     */
    public static void stopService(Context context) {
        // Targets the same explicit component as the start requests. No extras are needed to stop
        // it.
        Intent serviceIntent = new Intent(ACTION_INSTALLER_SERVICE);
        serviceIntent.setClassName(PACKAGE, SERVICE);
        context.stopService(serviceIntent);
    }

    private static Intent getServiceIntent(Context context, Uri packageURI,
            IKddiPackageInstallerCallback observer,
            IKddiPackageInstallerCallback2 observer2, int flags,
            String installerPackageName) {
        // At least one callback is required. The public methods each fill exactly one slot.
        if (observer == null && observer2 == null) {
            throw new IllegalArgumentException("callback parameter is mandatory");
        }

        // flags must equal one of three values exactly. For example, INSTALL_FORWARD_LOCK |
        // INSTALL_EXTERNAL (0x0003) is rejected.
        if (flags != Constants.INSTALL_DEFAULT
                && flags != Constants.INSTALL_FORWARD_LOCK
                && flags != Constants.INSTALL_EXTERNAL) {
            throw new IllegalArgumentException("invalid value: flags=" + flags);
        }

        Intent intent = new Intent(ACTION_INSTALLER_SERVICE);
        // Lets the service read a content URI that only this caller has access to.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The MIME type is looked up through this process's content resolver before the intent is
        // sent.
        intent.setDataAndType(packageURI, context.getContentResolver().getType(packageURI));
        intent.setClassName(PACKAGE, SERVICE);
        intent.putExtra(KEY_FLAGS, flags);
        // installerPackageName is optional and is passed through as given, null included.
        intent.putExtra(KEY_PACKAGENAME, installerPackageName);
        // An intent cannot carry a binder interface directly, so the callbacks travel inside a
        // Parcelable extra.
        intent.putExtra(KEY_CALLBACK, new PackageCallbackWrapper(observer, observer2));
        return intent;
    }

    /**
     * In order to implement cross process callback. here we have to use parcel
     * to wrap the observer.
     */
    static class PackageCallbackWrapper implements Parcelable {
        /**
         * Exactly one of the two fields is normally set. The other is null.
         */
        IKddiPackageInstallerCallback mIKddiPackageInstallerCallback;
        IKddiPackageInstallerCallback2 mIKddiPackageInstallerCallback2;

        /**
         * Used by CREATOR, which fills the fields after construction.
         */
        public PackageCallbackWrapper() {
        }

        private PackageCallbackWrapper(
                IKddiPackageInstallerCallback callback, IKddiPackageInstallerCallback2 callback2) {
            mIKddiPackageInstallerCallback = callback;
            mIKddiPackageInstallerCallback2 = callback2;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Both slots are always written, null ones included. The order must match
            // createFromParcel: first callback, then callback2.
            dest.writeStrongInterface(mIKddiPackageInstallerCallback);
            dest.writeStrongInterface(mIKddiPackageInstallerCallback2);
        }

        public static final Parcelable.Creator<PackageCallbackWrapper> CREATOR
                = new Parcelable.Creator<PackageCallbackWrapper>() {
            @Override
            public PackageCallbackWrapper[] newArray(int size) {
                return new PackageCallbackWrapper[size];
            }

            @Override
            public PackageCallbackWrapper createFromParcel(Parcel source) {
                PackageCallbackWrapper pcw = new PackageCallbackWrapper();
                // asInterface returns null for a null binder, so the unused slot comes back null.
                pcw.mIKddiPackageInstallerCallback
                        = IKddiPackageInstallerCallback.Stub.asInterface(source.readStrongBinder());
                pcw.mIKddiPackageInstallerCallback2
                        = IKddiPackageInstallerCallback2.Stub.asInterface(source.readStrongBinder());
                return pcw;
            }
        };
    }
}
