/*
 * Keeps download entries keyed by package name in a map, plus a separate list that remembers the
 * order in which package names were first added. Lookups by name go to the map and lookups by
 * position go through the list; add, remove and clear update both so they stay in step. Iteration
 * walks the map's keys, whose order is not the insertion order, while getPackageNameList returns
 * that order as a copy.
 */
package com.lanretix.market.service;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * APKダウンロードデータリスト
 */
public class ApkDataList implements Iterable<String> {

    /** APKダウンロードデータMAP */
    private final HashMap<String, ApkData> mData = new HashMap<String, ApkData>();

    /** パッケージ名リスト */
    private final ArrayList<String> mPackageNameList = new ArrayList<String>();

    /**
     * 指定したキーに対応する値を取得する
     * @param key キー
     * @return 値 データが存在しない場合はnullを返す
     */
    public ApkData get(String key) {
        return mData.get(key);
    }

    /**
     * 指定したインデックスに対応する値を取得する
     * @param index インデックス
     * @return 値 データが存在しない場合はnullを返す
     */
    public ApkData get(int index) {

        // An index outside the list throws IndexOutOfBoundsException rather than returning null;
        // the null branch is reached only if a null package name was added.
        String key = mPackageNameList.get(index);
        if (key != null) {
            return get(key);
        } else {
            return null;
        }
    }

    /**
     * 指定したキーに対応する値を削除する
     * @param key キー
     * @return 値 データが存在しない場合はnullを返す
     */
    public ApkData remove(String key) {

        // The entry is read before removal so it can be returned; passing a String makes the list
        // use remove(Object), not the index overload.
        ApkData apkData = get(key);
        mData.remove(key);
        mPackageNameList.remove(key);

        return apkData;
    }

    /**
     * リストのサイズを取得する
     * @return リストのサイズ
     */
    public int count() {
        return mData.size();
    }

    /**
     * 値を追加する
     * @param apkData APKダウンロードデータ
     */
    public void add(ApkData apkData) {
        // The key comes from appInfo, so appInfo must be non-null. Adding the same package again
        // replaces the map value, while the list keeps the name at its first position.
        mData.put(apkData.appInfo.getPackageName(), apkData);

        // パッケージ名リストにパッケージ名追加
        if (!mPackageNameList.contains(apkData.appInfo.getPackageName())) {
            mPackageNameList.add(apkData.appInfo.getPackageName());
        }
    }

    /**
     * 値を追加する
     * @param context コンテキスト
     * @param appInfo アプリケーション情報
     * @param url ダウンロードＵＲＬ
     * @param copyProtection コピープロテクト
     */
    public void add(Context context, ApplicationInfo appInfo,
            String url, String copyProtection, String binaryHash) {

        // An existing entry for the package is reused and its download fields are reset, so fields
        // not set here, such as id, retry count, referer and the backup flags, keep their earlier
        // values.
        ApkData apkData = mData.get(appInfo.getPackageName());
        if (apkData == null) {
            apkData = new ApkData();
        }
        apkData.appInfo = appInfo;
        apkData.url = url;
        apkData.binaryHash = binaryHash;
        apkData.state = ApkInstallManager.InstallState.NONE;
        apkData.copyProtection = copyProtection;
        apkData.message = context.getString(R.string.svc_downloading);
        apkData.displayProgress = true;
        apkData.totalSize = 0;
        apkData.downloadSize = 0;
        apkData.silent = appInfo.getIsSilent();
        apkData.easySettingFlag = appInfo.getEasySettingFlag();
        apkData.isAppRestore = appInfo.getIsAppRestore();
        add(apkData);
    }

    /**
     * 全値を削除する
     */
    public void clear() {
        mData.clear();
        mPackageNameList.clear();
    }

    /**
     * イテレータを取得する
     * @return イテレータ
     */
    public Iterator<String> iterator() {
        // Iterates the hash map's keys, so the order is not insertion order; use
        // getPackageNameList when order matters.
        return mData.keySet().iterator();
    }

    /**
     * 保持しているパッケージ名のリストを返す
     * @return パッケージ名のリスト
     */
    public List<String> getPackageNameList() {
        // Returns a shallow copy, so callers can change the returned list without changing this
        // one.
        return (List<String>)mPackageNameList.clone();
    }

}
