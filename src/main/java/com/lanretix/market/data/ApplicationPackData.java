package com.lanretix.market.data;

import java.util.List;

/**
 * パック情報クラス
 */
public class ApplicationPackData {

    /**
     * パックID
     */
    private String pack_id;
    /**
     * パック名称
     */
    private String pack_name;
    /**
     * 既に存在するパッケージ名リスト
     */
    private List<String> packageNameList = null;

    /**
     * set パックID
     * @param pack_id パックID
     */
    public void setPack_id(String pack_id) {
        this.pack_id = pack_id;
    }

    /**
     * get パックID
     * @return パックID
     */
    public String getPack_id() {
        return pack_id;
    }

    /**
     * set パック名称
     * @param pack_name パック名称
     */
    public void setPack_name(String pack_name) {
        this.pack_name = pack_name;
    }

    /**
     * get パック名称
     * @return パック名称
     */
    public String getPack_name() {
        return pack_name;
    }

    /**
     * パッケージ名リスト設定
     * @param packageNameList パッケージ名リスト
     * @return なし
     */
    public void setPackageNameList(List<String> packageNameList) {
        // Keeps the caller's list itself, so later changes to it show up here.
        this.packageNameList = packageNameList;
    }

    /**
     * パッケージ名リスト取得
     * @return パッケージ名リスト
     */
    public List<String> getPackageNameList() {
        return this.packageNameList;
    }

    /**
     * パッケージ名が存在するかをチェック
     * @param packageName パッケージ名
     * @return true：存在する false：存在しない
     */
    public boolean existsPackageNameByPackageNameList(String packageName) {
        // A null name or null list returns false instead of throwing.
        if(packageName == null || this.getPackageNameList() == null) {

            return false;
        }
        for(String tmp : this.getPackageNameList()) {
            // An exact, case-sensitive match. A null element in the list throws
            // NullPointerException here.
            if(tmp.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
