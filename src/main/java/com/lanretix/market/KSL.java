/*
 * Wraps the native KSL library behind a lazily created singleton that turns native error codes
 * into KSLException. get initializes the library once; finish releases it and clears the singleton
 * so a later get initializes again. In-memory encrypt and decrypt size a work buffer from a fixed
 * overhead, while the open methods wrap a native file handle in a CryptoHandle and then in a
 * stream or random-access file. Handle subclasses reuse one native handle number and choose
 * between the plain and non-plain native read and write calls.
 */
package com.lanretix.market;

/**
 * This class provides an interface to libKSL.
 */
public class KSL {
    
    /**
     * Null until get succeeds, and null again after finish succeeds.
     */
    static private KSL theInstance = null;
    
    public static final int CIPHER_DEFAULT = 0;
    public static final int CIPHER_AES = 1;
    public static final int CIPHER_KC2 = 2;
    
    public static final int FLAG_OPEN_EXISTING = 1;
    public static final int FLAG_OPEN_ALWAYS = 2;
    public static final int FLAG_CREATE_NEW = 3;
    public static final int FLAG_TRUNCATE_ALWAYS = 4;
    
    private Object context;
    
    /**
     * Bytes that encrypt adds to the plain length for its work buffer and that decrypt subtracts
     * from the sealed length.
     */
    static private final int memoryEncryptOverheadInByte = 128;
    
    /**
     * Return a instance. You must close this object by finish().
     * @param context -- Context.
     * @return The singleton instance.
     */
    public static KSL get(Object context) {
        if (theInstance == null) {
            synchronized (KSL.class) {
                if (theInstance == null) {
                    KSL ksl = null;
                    // On a non-OK code the singleton stays null and the exception propagates, so
                    // the next get tries KSLInit again.
                    int errorCode = KSLnative.KSLInit(context);
                    if (errorCode == KSLnative.KSL_OK) {
                        ksl = new KSL();
                        ksl.context = context;
                        theInstance = ksl;
                    } else {
                        throw new KSLException(errorCode);
                    }
                }
            }
        }
        return theInstance;
    }
    
    /**
     * Close this instance.
     */
    public void finish() {
        // If the native finish fails, the exception leaves context and the singleton in place.
        int errorCode = KSLnative.KSLFinish(context);
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
        context = null;
        theInstance = null;
    }
    
    /**
     * Return the library info.
     * @return The library info.
     */
    public KSLLibInfo getLibInfo() {
        KSLLibInfo info = new KSLLibInfo();
        int errorCode = KSLnative.KSLGetLibInfo(info);
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
        return info;
    }
    
    public byte[] createGeneCard(byte[] deviceIdentifier) {
        int[] geneCardLength = new int[1];
        // The first call passes a null buffer so the native side reports only the needed length;
        // the second call fills a buffer of exactly that size.
        int errorCode =
                KSLnative.KSLCreateGeneCard(null, deviceIdentifier,
                        geneCardLength);
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
        byte[] geneCard = new byte[geneCardLength[0]];
        errorCode =
                KSLnative.KSLCreateGeneCard(geneCard, deviceIdentifier,
                        geneCardLength);
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
        return geneCard;
    }
    
    public byte[] encrypt(byte[] plain, int cipher) {
        // For example, a 100-byte plain input gets a 228-byte work buffer.
        byte[] sealedWorkSpace =
                new byte[plain.length + memoryEncryptOverheadInByte];
        int[] sealedLength = new int[1];
        int errorCode =
                KSLnative.KSLMemoryEncrypt(sealedWorkSpace, plain, sealedLength,
                        cipher);
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
        // The native call reports the sealed size in sealedLength; a shorter result is copied into
        // a right-sized array, so the caller never sees trailing unused bytes.
        if (sealedWorkSpace.length == sealedLength[0]) {
            return sealedWorkSpace;
        } else {
            byte[] ret = new byte[sealedLength[0]];
            System.arraycopy(sealedWorkSpace, 0, ret, 0, sealedLength[0]);
            return ret;
        }
    }
    
    public byte[] decrypt(byte[] sealed) {
        // Sealed input shorter than 128 bytes gives a negative size here, and the allocation
        // throws NegativeArraySizeException before any native call; a 200-byte sealed input gets a
        // 72-byte buffer.
        byte[] plainWorkSpace =
                new byte[sealed.length - memoryEncryptOverheadInByte];
        int[] plainLength = new int[1];
        int errorCode =
                KSLnative.KSLMemoryDecrypt(plainWorkSpace, sealed, plainLength);
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
        // Same trimming as encrypt, using the plain length the native call reports.
        if (plainWorkSpace.length == plainLength[0]) {
            return plainWorkSpace;
        } else {
            byte[] ret = new byte[plainLength[0]];
            System.arraycopy(plainWorkSpace, 0, ret, 0, plainLength[0]);
            return ret;
        }
    }
    
    public KSLInputStream openFileReadOnly(String path) {
        int[] fd = new int[1];
        // Read-only opens always use the read flag and the default cipher, and wrap the result in
        // a CryptoHandle.
        int errorCode =
                KSLnative.KSLOpenFile(path, KSLnative.KSL_FLAGS_READ, fd, KSLnative.KSL_CIPHER_DEFAULT);
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
        return new KSLInputStream(new CryptoHandle(fd[0]));
    }
    
    public KSLRandomAccessFile openRandomAccessFileReadOnly(String path) {
        int[] fd = new int[1];
        int errorCode =
                KSLnative.KSLOpenFile(path, KSLnative.KSL_FLAGS_READ, fd, KSLnative.KSL_CIPHER_DEFAULT);
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
        return new KSLRandomAccessFile(new CryptoHandle(fd[0]));
    }
    
    public KSLOutputStream openFile(String path, int flag, int mode) {
        int[] fd = new int[1];
        // flag and mode go to the native open unchanged; mode is passed in the argument position
        // that openFileReadOnly fills with the default cipher.
        int errorCode = KSLnative.KSLOpenFile(path, flag, fd, mode);
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
        return new KSLOutputStream(new CryptoHandle(fd[0]));
    }
    
    public KSLRandomAccessFile openRandomAccessFile(String path, int flag,
            int mode) {
        int[] fd = new int[1];
        int errorCode = KSLnative.KSLOpenFile(path, flag, fd, mode);
        if (errorCode != KSLnative.KSL_OK) {
            throw new KSLException(errorCode);
        }
        return new KSLRandomAccessFile(new CryptoHandle(fd[0]));
    }
    
    /**
     * Inner class bound to the KSL instance that created it; its methods return native error codes
     * instead of throwing, leaving the checks to callers such as the stream classes.
     */
    public abstract class Handle {
        private int handle;
        
        public int getHandle() {
            return handle;
        }
        
        public KSL getKSL() {
            return KSL.this;
        }
        
        public Handle(int handle) {
            this.handle = handle;
        }
        
        /**
         * close, setPos, getPos and sync use the same native call for both subclasses; only the
         * data transfer calls differ.
         */
        public int close() {
            return KSLnative.KSLClose(handle);
        }
        
        public int setPos(long pos, int whence) {
            return KSLnative.KSLSetPos(handle, pos, whence);
        }
        
        public int getPos(long[] pos) {
            return KSLnative.KSLGetPos(handle, pos);
        }
        
        public int sync() {
            return KSLnative.KSLFsync(handle);
        }
        
        public abstract int read(byte[] in, int[] out);
        
        public abstract int write(byte[] out, int[] in);
        
        public abstract int posRead(byte[] bytes, long pos, int[] counts);
        
        public abstract int posWrite(byte[] bytes, long pos, int[] counts);
    }
    
    /**
     * Routes transfers to the Plain native calls; the copy constructor reuses another handle's
     * number, so both objects drive the same native handle and closing either closes it.
     */
    public class PlainHandle extends KSL.Handle {
        public PlainHandle(int handle) {
            super(handle);
        }
        
        public PlainHandle(Handle handle) {
            super(handle.getHandle());
        }
        
        @Override
        public int read(byte[] in, int[] out) {
            return KSLnative.KSLReadPlain(getHandle(), in, out);
        }
        
        @Override
        public int write(byte[] out, int[] in) {
            return KSLnative.KSLWritePlain(getHandle(), out, in);
        }
        
        @Override
        public int posRead(byte[] bytes, long pos, int[] counts) {
            return KSLnative.KSLPosReadPlain(getHandle(), bytes, pos,
                    counts);
        }
        
        @Override
        public int posWrite(byte[] bytes, long pos, int[] counts) {
            return KSLnative.KSLPosWritePlain(getHandle(), bytes, pos, counts);
        }
    }
    
    /**
     * Routes transfers to the native calls without the Plain suffix; every open method of KSL
     * starts with this kind.
     */
    public class CryptoHandle extends Handle {
        public CryptoHandle(int handle) {
            super(handle);
        }
        
        public CryptoHandle(Handle handle) {
            super(handle.getHandle());
        }
        
        @Override
        public int read(byte[] in, int[] out) {
            return KSLnative.KSLRead(getHandle(), in, out);
        }
        
        @Override
        public int write(byte[] out, int[] in) {
            return KSLnative.KSLWrite(getHandle(), out, in);
        }
        
        @Override
        public int posRead(byte[] bytes, long pos, int[] counts) {
            return KSLnative.KSLPosRead(getHandle(), bytes, pos, counts);
        }
        
        @Override
        public int posWrite(byte[] bytes, long pos, int[] counts) {
            return KSLnative.KSLPosWrite(getHandle(), bytes, pos, counts);
        }
    }
    
    /**
     * Private so that instances come only from get.
     */
    private KSL() {
        
    }
    
}
