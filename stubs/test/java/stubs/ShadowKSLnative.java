// Stand-in for the native library KSLSYSTEM_P001 (KSLnative): plain files behind real handles, no cryptography.
package stubs;

import android.content.Context;
import android.os.Build;

import com.lanretix.market.KSLFileInfo;
import com.lanretix.market.KSLLibInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric shadow of the native methods of {@code com.lanretix.market.KSLnative}. Each handle
 * is a real file opened with the KSL_FLAGS_* rules; bytes are stored as given, so the file holds
 * the plain text and its length is the data length (no KSF header). The buffer-first argument
 * order is the one that KSL and KSLFile pass. Memory "encryption" keeps the bytes unchanged and
 * adds the fixed 128-byte overhead that KSL.encrypt and KSL.decrypt size their buffers by.
 */
@Implements(className = "com.lanretix.market.KSLnative")
public class ShadowKSLnative {

    static final int KSL_OK = 0;
    static final int KSL_ERR_NOT_INITIALIZED = 2;
    static final int KSL_ERR_INVALID_ARGUMENT = 3;
    static final int KSL_ERR_CANT_DECRYPT = 5;
    static final int KSL_ERR_NO_ENTRY = 8;
    static final int KSL_ERR_FILE_EXISTS = 9;
    static final int KSL_ERR_NO_ACCESS = 10;
    static final int KSL_ERR_DEVICE_IO = 11;
    static final int KSL_ERR_NO_SPACE = 14;
    static final int KSL_ERR_INVALID_HANDLE = 28;

    /** Overhead of a sealed memory blob (KSL.memoryEncryptOverheadInByte). */
    static final int MEMORY_OVERHEAD = 128;
    /** Length of a gene card (KSLCreateGeneCard: unsigned char[530]). */
    static final int GENE_CARD_LENGTH = 530;

    private static class OpenFile {
        RandomAccessFile file;
        boolean writable;
        int cipher;
    }

    private static final Map<Integer, OpenFile> handles = new HashMap<Integer, OpenFile>();
    private static int nextHandle = 1;
    private static boolean initialized = false;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * On a device the app's data directory /data/data/&lt;package&gt; exists, and the code names that
     * path directly; here init makes it.
     */
    @Implementation
    public static synchronized int KSLInit(Object context) {
        if (!(context instanceof Context)) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        new File("/data/data/" + ((Context) context).getPackageName()).mkdirs();
        initialized = true;
        return KSL_OK;
    }

    @Implementation
    public static synchronized int KSLFinish(Object context) {
        if (!initialized) {
            return KSL_ERR_NOT_INITIALIZED;
        }
        for (OpenFile f : handles.values()) {
            try {
                f.file.close();
            } catch (IOException e) {
                // released anyway
            }
        }
        handles.clear();
        initialized = false;
        return KSL_OK;
    }

    @Implementation
    public static synchronized int KSLGetLibInfo(KSLLibInfo info) {
        if (!initialized) {
            return KSL_ERR_NOT_INITIALIZED;
        }
        if (info == null) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        info.KLI_version = 1;
        info.KLI_key_version = 1;
        info.KLI_APG_ID = 0;
        info.KLI_KSF_header_len = 0;
        return KSL_OK;
    }

    @Implementation
    public static synchronized int KSLGetFileInfo(int handle, KSLFileInfo info) {
        if (!initialized) {
            return KSL_ERR_NOT_INITIALIZED;
        }
        OpenFile f = handles.get(handle);
        if (f == null) {
            return KSL_ERR_INVALID_HANDLE;
        }
        if (info == null) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        try {
            info.KFI_filelen = f.file.length();
        } catch (IOException e) {
            return KSL_ERR_DEVICE_IO;
        }
        info.KFI_data_cipher = f.cipher;
        return KSL_OK;
    }

    /**
     * Flags: 0 read only and 1 read-write on an existing file, 2 creates a missing file, 3 creates
     * a new file only, 4 creates or empties the file.
     */
    @Implementation
    public static synchronized int KSLOpenFile(String path, int flags, int[] handle, int cipher) {
        if (!initialized) {
            return KSL_ERR_NOT_INITIALIZED;
        }
        if (path == null || handle == null || handle.length < 1 || flags < 0 || flags > 4
                || cipher < 0 || cipher > 2) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            return KSL_ERR_NO_ACCESS;
        }
        boolean exists = file.exists();
        if (!exists && (flags == 0 || flags == 1)) {
            return KSL_ERR_NO_ENTRY;
        }
        if (exists && flags == 3) {
            return KSL_ERR_FILE_EXISTS;
        }
        if (!exists && !file.getAbsoluteFile().getParentFile().isDirectory()) {
            return KSL_ERR_NO_ENTRY;
        }
        OpenFile f = new OpenFile();
        f.writable = flags != 0;
        f.cipher = cipher;
        try {
            f.file = new RandomAccessFile(file, f.writable ? "rw" : "r");
            if (flags == 4) {
                f.file.setLength(0);
            }
        } catch (FileNotFoundException e) {
            return KSL_ERR_NO_ACCESS;
        } catch (IOException e) {
            return KSL_ERR_DEVICE_IO;
        }
        handle[0] = nextHandle++;
        handles.put(handle[0], f);
        return KSL_OK;
    }

    @Implementation
    public static int KSLRead(int handle, byte[] buffer, int[] bytelen) {
        return read(handle, buffer, -1, bytelen);
    }

    @Implementation
    public static int KSLReadPlain(int handle, byte[] buffer, int[] bytelen) {
        return read(handle, buffer, -1, bytelen);
    }

    @Implementation
    public static int KSLPosRead(int handle, byte[] buffer, long offset, int[] bytelen) {
        return offset < 0 ? KSL_ERR_INVALID_ARGUMENT : read(handle, buffer, offset, bytelen);
    }

    @Implementation
    public static int KSLPosReadPlain(int handle, byte[] buffer, long offset, int[] bytelen) {
        return offset < 0 ? KSL_ERR_INVALID_ARGUMENT : read(handle, buffer, offset, bytelen);
    }

    @Implementation
    public static int KSLWrite(int handle, byte[] buffer, int[] bytelen) {
        return write(handle, buffer, -1, bytelen);
    }

    @Implementation
    public static int KSLWritePlain(int handle, byte[] buffer, int[] bytelen) {
        return write(handle, buffer, -1, bytelen);
    }

    @Implementation
    public static int KSLPosWrite(int handle, byte[] buffer, long offset, int[] bytelen) {
        return offset < 0 ? KSL_ERR_INVALID_ARGUMENT : write(handle, buffer, offset, bytelen);
    }

    @Implementation
    public static int KSLPosWritePlain(int handle, byte[] buffer, long offset, int[] bytelen) {
        return offset < 0 ? KSL_ERR_INVALID_ARGUMENT : write(handle, buffer, offset, bytelen);
    }

    @Implementation
    public static synchronized int KSLSetPos(int handle, long offset, int whence) {
        if (!initialized) {
            return KSL_ERR_NOT_INITIALIZED;
        }
        OpenFile f = handles.get(handle);
        if (f == null) {
            return KSL_ERR_INVALID_HANDLE;
        }
        try {
            long base;
            if (whence == 0) {
                base = 0;
            } else if (whence == 1) {
                base = f.file.getFilePointer();
            } else if (whence == 2) {
                base = f.file.length();
            } else {
                return KSL_ERR_INVALID_ARGUMENT;
            }
            if (base + offset < 0) {
                return KSL_ERR_INVALID_ARGUMENT;
            }
            f.file.seek(base + offset);
        } catch (IOException e) {
            return KSL_ERR_DEVICE_IO;
        }
        return KSL_OK;
    }

    @Implementation
    public static synchronized int KSLGetPos(int handle, long[] offset) {
        if (!initialized) {
            return KSL_ERR_NOT_INITIALIZED;
        }
        OpenFile f = handles.get(handle);
        if (f == null) {
            return KSL_ERR_INVALID_HANDLE;
        }
        if (offset == null || offset.length < 1) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        try {
            offset[0] = f.file.getFilePointer();
        } catch (IOException e) {
            return KSL_ERR_DEVICE_IO;
        }
        return KSL_OK;
    }

    /** An unknown handle is an invalid argument here (the codes KSLFsync documents). */
    @Implementation
    public static synchronized int KSLFsync(int handle) {
        OpenFile f = handles.get(handle);
        if (f == null) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        try {
            f.file.getFD().sync();
        } catch (IOException e) {
            return KSL_ERR_DEVICE_IO;
        }
        return KSL_OK;
    }

    @Implementation
    public static synchronized int KSLClose(int handle) {
        if (!initialized) {
            return KSL_ERR_NOT_INITIALIZED;
        }
        OpenFile f = handles.remove(handle);
        if (f == null) {
            return KSL_ERR_INVALID_HANDLE;
        }
        try {
            f.file.close();
        } catch (IOException e) {
            return KSL_ERR_DEVICE_IO;
        }
        return KSL_OK;
    }

    /**
     * A null output first reports the needed length; a gene card holds the character id and then
     * the device's Build fingerprint, zero-filled.
     */
    @Implementation
    public static synchronized int KSLCreateGeneCard(byte[] output, byte[] charid, int[] outputlen) {
        if (!initialized) {
            return KSL_ERR_NOT_INITIALIZED;
        }
        if (charid == null || outputlen == null || outputlen.length < 1) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        outputlen[0] = GENE_CARD_LENGTH;
        if (output == null) {
            return KSL_OK;
        }
        if (output.length < GENE_CARD_LENGTH) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        byte[] device = String.valueOf(Build.FINGERPRINT).getBytes();
        ByteBuffer card = ByteBuffer.wrap(output, 0, GENE_CARD_LENGTH);
        card.put(charid, 0, Math.min(charid.length, GENE_CARD_LENGTH));
        card.put(device, 0, Math.min(device.length, card.remaining()));
        while (card.hasRemaining()) {
            card.put((byte) 0);
        }
        return KSL_OK;
    }

    @Implementation
    public static int KSLMemoryEncrypt(byte[] sealed, byte[] plain, int[] sealedlen, int cipher) {
        if (plain == null || sealed == null || sealedlen == null || sealedlen.length < 1
                || cipher < 0 || cipher > 2 || sealed.length < plain.length + MEMORY_OVERHEAD) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        System.arraycopy(plain, 0, sealed, 0, plain.length);
        Arrays.fill(sealed, plain.length, plain.length + MEMORY_OVERHEAD, (byte) 0);
        sealedlen[0] = plain.length + MEMORY_OVERHEAD;
        return KSL_OK;
    }

    @Implementation
    public static int KSLMemoryDecrypt(byte[] plain, byte[] sealed, int[] plainlen) {
        if (plain == null || sealed == null || plainlen == null || plainlen.length < 1) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        if (sealed.length < MEMORY_OVERHEAD) {
            return KSL_ERR_CANT_DECRYPT;
        }
        int length = sealed.length - MEMORY_OVERHEAD;
        if (plain.length < length) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        System.arraycopy(sealed, 0, plain, 0, length);
        plainlen[0] = length;
        return KSL_OK;
    }

    /**
     * Reads up to buffer.length bytes at the current position (offset -1, which then moves) or at
     * offset (which leaves it); bytelen receives the count, 0 at the end. A positioned read at or
     * past the end is a device error, as the positioned reads document.
     */
    private static synchronized int read(int handle, byte[] buffer, long offset, int[] bytelen) {
        if (!initialized) {
            return KSL_ERR_NOT_INITIALIZED;
        }
        OpenFile f = handles.get(handle);
        if (f == null) {
            return KSL_ERR_INVALID_HANDLE;
        }
        if (buffer == null || bytelen == null || bytelen.length < 1) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        try {
            int count;
            if (offset < 0) {
                count = Math.max(f.file.read(buffer), 0);
            } else {
                if (offset >= f.file.length()) {
                    return KSL_ERR_DEVICE_IO;
                }
                count = Math.max(f.file.getChannel().read(ByteBuffer.wrap(buffer), offset), 0);
            }
            bytelen[0] = count;
        } catch (IOException e) {
            return KSL_ERR_DEVICE_IO;
        }
        return KSL_OK;
    }

    /** Writes the whole buffer at the current position (offset -1) or at offset. */
    private static synchronized int write(int handle, byte[] buffer, long offset, int[] bytelen) {
        if (!initialized) {
            return KSL_ERR_NOT_INITIALIZED;
        }
        OpenFile f = handles.get(handle);
        if (f == null) {
            return KSL_ERR_INVALID_HANDLE;
        }
        if (buffer == null || bytelen == null || bytelen.length < 1) {
            return KSL_ERR_INVALID_ARGUMENT;
        }
        if (!f.writable) {
            return KSL_ERR_NO_ACCESS;
        }
        try {
            if (offset < 0) {
                f.file.write(buffer);
            } else {
                ByteBuffer data = ByteBuffer.wrap(buffer);
                while (data.hasRemaining()) {
                    f.file.getChannel().write(data, offset + data.position());
                }
            }
            bytelen[0] = buffer.length;
        } catch (IOException e) {
            String message = e.getMessage();
            return message != null && message.contains("No space") ? KSL_ERR_NO_SPACE : KSL_ERR_DEVICE_IO;
        }
        return KSL_OK;
    }
}
