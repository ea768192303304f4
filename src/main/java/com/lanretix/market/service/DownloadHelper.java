/*
 * Resolves where downloaded APKs are stored and whether storage can be used. getSavePath creates
 * the internal dl_apk directory if needed and applies chmod 701 once, guarded by a flag in
 * SaveData. It returns the absolute path, or null on failure. Installer presence is read once at
 * construction, and canSaveSd blocks one device model.
 */
package com.lanretix.market.service;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.lanretix.market.data.SaveData;
import com.lanretix.market.device.KddiInstaller;

import java.io.File;
import java.io.IOException;

/**
 * 
 * ダウンロード関連ヘルパ
 *
 */
public class DownloadHelper {

    private static final String INTERNAL_APK_DIR = "dl_apk";
    private static final String AUONEMKT_DIR = "auonemarket";
    private static final String DL_ONLY_APK_DIR = "dl_only_apk";
    // ms dl only apk retention period 30min.
    public static long DL_ONLY_APK_RETENTION_PERIOD = 30 * 60 * 1000;

    private boolean mHasKddiInstaller = false;
    private Context mContext = null;

    public DownloadHelper(Context context) {
        mContext = context;
        // Read once here; hasKddiInstaller and enableDownloadDirectory keep this value even if the
        // installer's state changes later.
        mHasKddiInstaller = KddiInstaller.exists(context);
    }

    public boolean hasKddiInstaller() {
        return mHasKddiInstaller;
    }

    public String getSavePath() {
        return getInternalStorageDir();
    }

    /**
     *
     * 内部ストレージの場所を返す
     */
    private String getInternalStorageDir() {
        File dl_dir = null;
        if (mContext != null) {
            dl_dir = new File(mContext.getFilesDir(), INTERNAL_APK_DIR);
        } else {
            // Without a context this fixed path is used, and the null context is still passed to
            // saveChmodDone below.
            dl_dir = new File("/data/data/com.lanretix.market/files/", INTERNAL_APK_DIR);
        }

        if(!isEnableDir(dl_dir)){
            return null;
        }

        if (!SaveData.getInstance().isDirChmodDone) {
            try {
                // Mode 701 gives the owner full access and others execute only, so other processes
                // can reach files inside without listing the directory. waitFor blocks until chmod
                // exits. The flag is saved only after that, so an IOException or interrupt returns
                // null and the next call tries again.
                Runtime.getRuntime().exec("chmod 701 " + dl_dir.getAbsolutePath()).waitFor();
                SaveData.getInstance().saveChmodDone(mContext);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }

        return dl_dir.getAbsolutePath();
    }

    public static File getDlOnlyApkDir(Context context) {
        return new File(context.getFilesDir(), DL_ONLY_APK_DIR);
    }

    /**
     * Returns true for an existing directory or a successful mkdirs, and false when a regular file
     * occupies the path or the creation fails.
     */
    private boolean isEnableDir(File dir){
        if(null == dir) {
            return false;
        }
        if(dir.exists()){
            if(dir.isDirectory()){
                return true;
            }else{
                return false;
            }
        }else{
            if(dir.mkdirs()){
                return true;
            }else{
                return false;
            }
        }
    }

    public boolean enableDownloadDirectory() {
        boolean isEnable = true;
        // With the installer present the result is always true. Without it, the result is true
        // only while external storage is mounted.
        if (!mHasKddiInstaller) {
            isEnable &= Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState());
        }
        return isEnable;
    }

    public static boolean canSaveSd() {

        boolean ret = true;

        String excludedModel = "SMT-i9100";

        // Only this one model returns false; every other model may save to SD.
        if (excludedModel.equals(Build.MODEL)) {
            ret = false;
        }
        return ret;
    }
}
