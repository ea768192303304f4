/*
 * Offers the native KSL calls with integer return codes instead of exceptions. Static methods
 * forward library-wide calls unchanged. An instance keeps one open native file handle, set by
 * openFile and cleared by close, and each file method checks it first. The non-plain and Plain
 * variants of read, write and positioned I/O all operate on that same handle.
 */
package com.lanretix.market;

/**
 * This class is a wrapper class of KSLnative to cleanup the interface.
 */
public class KSLFile {
    
    /**
     * @see KSLnative#KSLInit(Object)
     */
    static public int init(Object context) {
        // Returns the native code directly; KSL.get calls the same native init but throws on
        // failure and keeps a singleton.
        return KSLnative.KSLInit(context);
    }
    
    /**
     * @see KSLnative#KSLFinish(Object)
     */
    static public int finish(Object context) {
        // Calls the native finish without touching KSL's singleton field, so mixing this with
        // KSL.finish can leave that field set.
        return KSLnative.KSLFinish(context);
    }
    
    /**
     * @see KSLnative#KSLGetLibInfo(KSLLibInfo)
     */
    static public int getLibInfo(KSLLibInfo info) {
        return KSLnative.KSLGetLibInfo(info);
    }
    
    /**
     * @see KSLnative#KSLCreateGeneCard(byte[], byte[], int[])
     */
    static public int createGeneCard(byte[] geneCard, byte[] deviceId,
            int[] geneCardLen) {
        // Callers must run the size query themselves; KSL.createGeneCard shows the pattern of
        // passing a null buffer first, then a buffer of the reported length.
        return KSLnative.KSLCreateGeneCard(geneCard, deviceId, geneCardLen);
    }
    
    /**
     * @see KSLnative#KSLMemoryEncrypt(byte[], byte[], int[], int)
     */
    static public int memoryEncrypt(byte[] sealed, byte[] plain,
            int[] sealedLen, int cipher) {
        // KSL.encrypt sizes the sealed buffer as the plain length plus 128 bytes before calling
        // this.
        return KSLnative.KSLMemoryEncrypt(sealed, plain, sealedLen, cipher);
    }
    
    /**
     * @see KSLnative#KSLMemoryDecrypt(byte[], byte[], int[])
     */
    static public int memoryDecrypt(byte[] plain, byte[] sealed, int[] plainLen) {
        return KSLnative.KSLMemoryDecrypt(plain, sealed, plainLen);
    }
    
    /**
     * -1 means no file is open; in that state the file methods return 1 without calling native
     * code, the same value as KSLException.ERR.
     */
    private int handle = -1;
    
    /**
     * @see KSLnative#KSLOpenFile(String, int, int[], int)
     */
    public int openFile(String path, int flag, int cipher) {
        int[] phandle = new int[1];
        // handle changes only on success, so a failed open leaves any earlier handle as it was.
        int errorCode = KSLnative.KSLOpenFile(path, flag, phandle, cipher);
        if (errorCode == KSLnative.KSL_OK) {
            handle = phandle[0];
        }
        return errorCode;
    }
    
    /**
     * @see KSLnative#KSLGetFileInfo(int, KSLFileInfo)
     */
    public int getFileInfo(KSLFileInfo ksFileInfo) {
        // This guard repeats in each instance method below, so none of them passes -1 to the
        // native layer.
        if (handle == -1) {
            return 1;
        }
        return KSLnative.KSLGetFileInfo(handle, ksFileInfo);
    }
    
    /**
     * @see KSLnative#KSLRead(int, byte[], int[])
     */
    public int read(byte[] in, int[] out) {
        // Uses the native read without the Plain suffix; readPlain below uses the Plain variant on
        // the same handle.
        if (handle == -1) {
            return 1;
        }
        return KSLnative.KSLRead(handle, in, out);
    }
    
    /**
     * @see KSLnative#KSLReadPlain(int, byte[], int[])
     */
    public int readPlain(byte[] in, int[] out) {
        if (handle == -1) {
            return 1;
        }
        return KSLnative.KSLReadPlain(handle, in, out);
    }
    
    /**
     * @see KSLnative#KSLWrite(int, byte[], int[])
     */
    public int write(byte[] out, int[] in) {
        if (handle == -1) {
            return 1;
        }
        return KSLnative.KSLWrite(handle, out, in);
    }
    
    /**
     * @see KSLnative#KSLWritePlain(int, byte[], int[])
     */
    public int writePlain(byte[] out, int[] in) {
        if (handle == -1) {
            return 1;
        }
        return KSLnative.KSLWritePlain(handle, out, in);
    }
    
    /**
     * @see KSLnative#KSLSetPos(int, long, int)
     */
    public int setPos(long pos, int whence) {
        if (handle == -1) {
            return 1;
        }
        return KSLnative.KSLSetPos(handle, pos, whence);
    }
    
    /**
     * @see KSLnative#KSLGetPos(int, long[])
     */
    public int getPos(long[] pos) {
        if (handle == -1) {
            return 1;
        }
        return KSLnative.KSLGetPos(handle, pos);
    }
    
    /**
     * @see KSLnative#KSLFsync(int)
     */
    public int fsync() {
        if (handle == -1) {
            return 1;
        }
        return KSLnative.KSLFsync(handle);
    }
    
    /**
     * @see KSLnative#KSLClose(int)
     */
    public int close() {
        if (handle == -1) {
            return 1;
        }
        // handle is reset to -1 even when the native close reports an error, so a second close
        // returns 1 instead of retrying the native close.
        int errorCode = KSLnative.KSLClose(handle);
        handle = -1;
        return errorCode;
    }
    
    /**
     * @see com.lanretix.market.KSLnative#KSLPosRead(int, byte[], long, int[])
     */
    public int posRead(byte[] bytes, long pos, int[] counts) {
        // The positioned variants take the offset as an argument instead of relying on a prior
        // setPos.
        if (handle == -1) {
            return 1;
        }
        return KSLnative.KSLPosRead(handle, bytes, pos, counts);
    }
    
    /**
     * @see com.lanretix.market.KSLnative#KSLPosReadPlain(int, byte[], long, int[])
     */
    public int posReadPlain(byte[] bytes, long pos, int[] counts) {
        if (handle == -1) {
            return 1;
        }
        return KSLnative.KSLPosReadPlain(handle, bytes, pos, counts);
    }
    
    /**
     * @see com.lanretix.market.KSLnative#KSLPosWrite(int, byte[], long, int[])
     */
    public int posWrite(byte[] bytes, long pos, int[] counts) {
        if (handle == -1) {
            return 1;
        }
        return KSLnative.KSLPosWrite(handle, bytes, pos, counts);
    }
    
    /**
     * @see com.lanretix.market.KSLnative#KSLPosWritePlain(int, byte[], long, int[])
     */
    public int posWritePlain(byte[] bytes, long pos, int[] counts) {
        if (handle == -1) {
            return 1;
        }
        return KSLnative.KSLPosWritePlain(handle, bytes, pos, counts);
    }
    
}
