/*
 * Holds the mutable state of one APK download as public fields that other service code reads and
 * writes directly, plus a download-only status and two helpers for it. isNeedContentUri reports
 * whether that status is DL_ONLY or OVER_WRITE. overWriteDlOnlyStatus moves DL_ONLY to OVER_WRITE,
 * so an entry that needed a content URI before the switch still needs one after it.
 */
package com.lanretix.market.service;

import com.lanretix.market.data.ApplicationInfo;

/**
 * APKダウンロードデータクラス
 */
public class ApkData {

    /**
     * ADV対応：ダウンロードのみ
     */
    public enum DL_ONLY_STATUS {
        /** 通常 */
        NOMAL,
        /** ダウンロードのみ */
        DL_ONLY,
        /** 上書き */
        OVER_WRITE,
    }

    /** インデックス */
    public int id = 0;

    /** アプリ情報 */
    public ApplicationInfo appInfo = null;

    /** mont */
    public String url = null;

    /** メッセージ */
    public String message = null;

    /** ダウンロードサイズ */
    public int totalSize = 0;

    /** ダウンロード済みサイズ */
    public int downloadSize = 0;

    /** プログレス表示フラグ */
    public boolean displayProgress = false;

    /** ステータス */
    public ApkInstallManager.InstallState state = ApkInstallManager.InstallState.NONE;

    /** コピープロテクト */
    public String copyProtection = null;

    /** インストール場所 */
    public int installLocation = 3;

    /** サイレントインストール */
    public boolean silent = false;

    /** データ取得エラーリトライ情報 */
    public boolean isQueued = false;

    /** リトライ可能回数 */
    public int retryableCount = 0;

    /** リファラーID */
    public String refererId = "";

    /** バックグラウンドプログレス表示フラグ */
    public boolean isBackground = false;

    /** アプリハッシュ値 */
    public String binaryHash = null;

    /** パッケージ名 */
    public String pkgName = null;

    /** EASY設定フラグ */
    public boolean easySettingFlag = false;

    /** 復元対象フラグ */
    public boolean isAppRestore = false;

    /** バックアップ機能対象 */
     public boolean isBackup = false;

     /** 通常デリバリSP/CDN配信 */
     public String rootType = null;

     /** ダウンロード規格 */
     public String dt = null;

     /** 容量確保フラグ */
     public boolean isStubInstall =false;

     /** ADV対応：ダウンロードのみフラグ */
     public DL_ONLY_STATUS dlOnlyStatus = DL_ONLY_STATUS.NOMAL;

     /**
      * Returns true for DL_ONLY and OVER_WRITE, and false for NOMAL through the default branch.
      */
     public boolean isNeedContentUri() {

        boolean isNeedContentUri = false;

        switch (dlOnlyStatus) {
        case DL_ONLY:
        case OVER_WRITE:
            isNeedContentUri = true;
            break;

        default:
            isNeedContentUri = false;
            break;
        }

        return isNeedContentUri;
    }

     /**
      * ダウンロードのみステータスがDL_ONLYの場合OVER_WRITEに切り替える
      */
     public void overWriteDlOnlyStatus() {

         // Only DL_ONLY changes; NOMAL and OVER_WRITE stay as they are, so calling this twice has
         // the same effect as calling it once.
         if (dlOnlyStatus == DL_ONLY_STATUS.DL_ONLY) {
             dlOnlyStatus = DL_ONLY_STATUS.OVER_WRITE;
         }
     }

}
