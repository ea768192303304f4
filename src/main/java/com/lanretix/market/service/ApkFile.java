package com.lanretix.market.service;

import java.io.File;

/**
 * ダウンロードしたAPKファイル
 * The file to install, with the install location the server gave for it (3 when none was given).
 */
public class ApkFile extends File {

    /** インストール先 */
    private int installLocation = 3;

    public ApkFile(String dir, String name) {
        super(dir, name);
    }

    public void setInstallLocation(int installLocation) {
        this.installLocation = installLocation;
    }

    public int getInstallLocation() {
        return installLocation;
    }
}
