/*
 * Unchecked exception carrying one of the numeric KSL error codes declared below, from 0x0001 to
 * 0x0021. The constructor looks up a fixed English description for the code and uses it as the
 * message, so callers get readable text from getMessage and the raw number from getErrorCode.
 */
package com.lanretix.market;

@SuppressWarnings("serial")
/**
 * Exception for KSL.
 */
public class KSLException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Lowest code; each constant below is one greater than the one before, so the set runs without
     * gaps.
     */
    public static final int ERR = 0x0001;
    /* KSLInit が呼ばれていない場合 */
    public static final int ERR_NOT_INITIALIZED = 0x0002;
    /* 引数が無効な場合 */
    public static final int ERR_INVALID_ARGUMENT = 0x0003;
    /* メモリ不足で復号できなかった場合 */
    public static final int ERR_NO_MEMORY = 0x0004;
    /* 復号に失敗した場合 */
    public static final int ERR_CANT_DECRYPT = 0x0005;
    /* KSFのヘッダーが壊れている場合 */
    public static final int ERR_KSF_HEADER = 0x0006;
    /* GeneCardの作成に失敗した場合 */
    public static final int ERR_CANT_INITIALIZE = 0x0007;
    /* EACCES と ENOENT に対応 */
    public static final int ERR_NO_ENTRY = 0x0008;
    /* EEXIST に対応 */
    public static final int ERR_FILE_EXISTS = 0x0009;
    /* EPERM に対応 */
    public static final int ERR_NO_ACCESS = 0x000A;
    /* EIO に対応 */
    public static final int ERR_DEVICE_IO = 0x000B;
    public static final int ERR_INTR = 0x000C;
    /* EFBIG に対応 */
    public static final int ERR_FILE_TOO_BIG = 0x000D;
    public static final int ERR_NO_SPACE = 0x000E;
    /* EINVAL に対応 */
    public static final int ERR_INVALID_ARGUMENT2 = 0x000F;
    public static final int ERR_INTERNAL = 0x0010;
    /* J/Point を提供する API でエラーが発行された場合 (通常発生しない) */
    public static final int ERR_JNI = 0x0011;
    /**
     * Its description below is "Broken file", separate from ERR_KSF_HEADER, which covers a broken
     * header only.
     */
    public static final int ERR_BROKEN_FILE = 0x0012;
    /* セキュリティ系で予期せぬエラーが起きた場合 */
    public static final int ERR_NO_SECURITY_INFO = 0x0013;
    /**
     * The eight SECSYS codes are consecutive, 0x0014 to 0x001B, and each maps to "Security system
     * error N", where N is the code minus 0x0014; for example, 0x0016 gives "Security system error
     * 2".
     */
    public static final int ERR_SECSYS0 = 0x0014;
    public static final int ERR_SECSYS1 = 0x0015;
    public static final int ERR_SECSYS2 = 0x0016;
    public static final int ERR_SECSYS3 = 0x0017;
    public static final int ERR_SECSYS4 = 0x0018;
    public static final int ERR_SECSYS5 = 0x0019;
    public static final int ERR_SECSYS6 = 0x001A;
    public static final int ERR_SECSYS7 = 0x001B;
    public static final int ERR_INVALID_HANDLE = 0x001C;
    /**
     * Its description reads "Maximum number of files have been opened".
     */
    public static final int ERR_TOO_MANY_OPEN_FILES = 0x001D;
    /* 環境が破壊されている場合 */
    public static final int ERR_BAD_ENVIRONMENT0 = 0x001E;
    /**
     * BAD_ENVIRONMENT0 to 3 follow the same pattern starting at 0x001E, so code 0x0020 gives
     * "Environment error 2".
     */
    public static final int ERR_BAD_ENVIRONMENT1 = 0x001F;
    public static final int ERR_BAD_ENVIRONMENT2 = 0x0020;
    public static final int ERR_BAD_ENVIRONMENT3 = 0x0021;
    
    /* #j-sdk
     #j-tags KSLException#getErrorCode
     #j-c objkslReason
     #j.ja KSLException で保持しているエラーコードを返す。
     #j-r.ja int : エラーコード 
     #j-return Nothing; */
    private int reason;
    
    /**
     * Returns the code given to the constructor unchanged, even when it has no named constant.
     */
    public int getErrorCode() { return reason; }
    
    /**
     * Static so the constructor can build its message before the object exists; callers can also
     * use it to describe a code without throwing.
     */
    public static String getDescriptionByErrorCode(int errorCode) {
        String description;
        // Every named constant has its own case ending in break, so no case falls through into the
        // next description.
        switch (errorCode) {
            case KSLException.ERR:
                description = "General error";
                break;
            case KSLException.ERR_NOT_INITIALIZED:
                description = "Not initialized";
                break;
            case KSLException.ERR_INVALID_ARGUMENT:
                description = "Invalid argument";
                break;
            case KSLException.ERR_NO_MEMORY:
                description = "Out of memory";
                break;
            case KSLException.ERR_CANT_DECRYPT:
                description = "Decryption failed";
                break;
            case KSLException.ERR_KSF_HEADER:
                description = "Broken header";
                break;
            case KSLException.ERR_CANT_INITIALIZE:
                description = "User Identification is not available";
                break;
            // The ENOENT/EACCES code is described as missing backend storage rather than as a
            // permission problem; the permission description belongs to ERR_NO_ACCESS.
            case KSLException.ERR_NO_ENTRY:
                description = "No backend storage";
                break;
            case KSLException.ERR_FILE_EXISTS:
                description = "File exists";
                break;
            case KSLException.ERR_NO_ACCESS:
                description = "No permission for access";
                break;
            case KSLException.ERR_DEVICE_IO:
                description = "Device I/O error";
                break;
            case KSLException.ERR_INTR:
                description = "Interrupted by signal";
                break;
            case KSLException.ERR_FILE_TOO_BIG:
                description = "Too big file size";
                break;
            case KSLException.ERR_NO_SPACE:
                description = "No space at all";
                break;
            case KSLException.ERR_INVALID_ARGUMENT2:
                description = "Invalid argument for backend";
                break;
            case KSLException.ERR_INTERNAL:
                description = "Internal error";
                break;
            case KSLException.ERR_JNI:
                description = "JNI error";
                break;
            case KSLException.ERR_BROKEN_FILE:
                description = "Broken file";
                break;
            case KSLException.ERR_NO_SECURITY_INFO:
                description = "No security information";
                break;
            case KSLException.ERR_SECSYS0:
                description = "Security system error 0";
                break;
            case KSLException.ERR_SECSYS1:
                description = "Security system error 1";
                break;
            case KSLException.ERR_SECSYS2:
                description = "Security system error 2";
                break;
            case KSLException.ERR_SECSYS3:
                description = "Security system error 3";
                break;
            case KSLException.ERR_SECSYS4:
                description = "Security system error 4";
                break;
            case KSLException.ERR_SECSYS5:
                description = "Security system error 5";
                break;
            case KSLException.ERR_SECSYS6:
                description = "Security system error 6";
                break;
            case KSLException.ERR_SECSYS7:
                description = "Security system error 7";
                break;
            case KSLException.ERR_INVALID_HANDLE:
                description = "Invalid handle";
                break;
            case KSLException.ERR_TOO_MANY_OPEN_FILES:
                description = "Maximum number of files have been opened";
                break;
            case KSLException.ERR_BAD_ENVIRONMENT0:
                description = "Environment error 0";
                break;
            case KSLException.ERR_BAD_ENVIRONMENT1:
                description = "Environment error 1";
                break;
            case KSLException.ERR_BAD_ENVIRONMENT2:
                description = "Environment error 2";
                break;
            case KSLException.ERR_BAD_ENVIRONMENT3:
                description = "Environment error 3";
                break;
            // Any other value, including zero or a negative number, lands here; for example, 0x22
            // gives "Unknown error code: 34".
            default:
                description = "Unknown error code: " +
                        String.valueOf(errorCode);
        }
        return description;
    }
    
    /* #j-sdk
     #j-tags KSLException#KSLException
     #j.ja コンストラクタ。<br>
     #j-c constructor
     #j-p.ja 
     int errorCode エラーコード。N/A
     #j-param 
     int errorCode N/A Error code.
     #j-throws Nothing */
    public KSLException(int errorCode) {
        // The message is fixed at construction from the code, while reason keeps the raw value, so
        // an unknown code can still be retrieved.
        super(getDescriptionByErrorCode(errorCode));
        reason = errorCode;
    }
    
}
