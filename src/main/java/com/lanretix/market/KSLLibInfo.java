package com.lanretix.market;

/**
 * データ構造体
 */
public class KSLLibInfo {
    // 正確には public int version; のように書くべきだろうが
    // とりあえず、先頭に KLI_ を付けた名前にする
    
    /**
     * バージョン
     */
    public int KLI_version = 0;
    /**
     * 暗号鍵のバージョン
     */
    public int KLI_key_version = 0;
    /**
     * APG ID
     */
    public int KLI_APG_ID = 0;
    /**
     * KSFファイル用header のサイズ
     */
    public int KLI_KSF_header_len = 0;

}
