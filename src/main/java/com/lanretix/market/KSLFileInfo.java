package com.lanretix.market;

/**
 * A class holds the file info of KSF file.
 */
public class KSLFileInfo {
    
    /**
     * Plain (unencrypted) file length.
     */
    public long KFI_filelen = 0;

    /**
     * Cipher type of the file.
     */
    public int KFI_data_cipher = KSL.CIPHER_DEFAULT;
}
