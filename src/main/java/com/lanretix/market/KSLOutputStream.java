/*
 * Adapts a KSL.Handle to OutputStream, writing one byte per native call and throwing KSLException
 * for non-OK codes. getPlainInputStream and getCryptoInputStream return output streams over the
 * same native handle number, so closing one closes it for both.
 */
package com.lanretix.market;

import java.io.IOException;
import java.io.OutputStream;

public class KSLOutputStream extends OutputStream {
    
    protected KSL.Handle handle;
    
    protected KSL getKSL() {
        return handle.getKSL();
    }
    
    public KSLOutputStream(KSL.Handle handle) {
        this.handle = handle;
    }
    
    public KSLOutputStream getPlainInputStream() {
        return new KSLOutputStream(getKSL().new PlainHandle(handle));
    }
    
    public KSLOutputStream getCryptoInputStream() {
        return new KSLOutputStream(getKSL().new CryptoHandle(handle));
    }
    
    @Override
    public void write(int oneByte) throws IOException {
        byte[] b = new byte[1];
        int[] len = new int[1];
        // The cast keeps only the low eight bits, so 256 writes the same byte as 0.
        b[0] = (byte) oneByte;
        int errorCode = handle.write(b, len);
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
        // An OK code with a count other than 1 still fails, as a checked IOException.
        if (len[0] != 1) {
            throw new IOException("Invalid byte count");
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
