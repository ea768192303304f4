/*
 * Adapts a KSL.Handle to InputStream, reading one byte per native call and turning non-OK codes
 * into unchecked KSLException. The plain and crypto views wrap the same native handle number in a
 * new handle type.
 */
package com.lanretix.market;

import java.io.IOException;
import java.io.InputStream;

public class KSLInputStream extends InputStream {
    
    protected KSL.Handle handle;
    
    protected KSL getKSL() {
        return handle.getKSL();
    }
    
    public KSLInputStream(KSL.Handle handle) {
        this.handle = handle;
    }
    
    public KSLInputStream getPlainInputStream() {
        return new KSLInputStream(getKSL().new PlainHandle(handle));
    }
    
    public KSLInputStream getCryptoInputStream() {
        return new KSLInputStream(getKSL().new CryptoHandle(handle));
    }
    
    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int[] len = new int[1];
        // A count other than 1 signals end of stream and yields -1; the mask maps a signed byte
        // such as -1 to 255.
        int errorCode = handle.read(b, len);
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
        if (len[0] != 1) {
            return -1;
        } else {
            return ((int) b[0]) & 0xFF;
        }
    }
    
    @Override
    public void close() throws IOException {
        int errorCode = handle.close();
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
    }
    
}
