package com.lanretix.android.packageinstaller;

public interface Constants {

    boolean DEBUG = true;

    /**
     * An install succeeds with 1, while SUCCESS is 0. A caller that checks install results against
     * SUCCESS will never see success.
     */
    int INSTALL_SUCCEEDED = 1;
    int SUCCESS = 0;
    int ERROR = -1;

    // Delete SUCCESS 1
    int DELETE_SUCCEEDED = 1;

    // Delete error code.
    int DELETE_FAILED = -1;
    int DELETE_FAILED_NO_EXISTS = -2;

    // Installation flags.
    int INSTALL_DEFAULT = 0x0000;

    /**
     * PackageHelper accepts exactly one of INSTALL_DEFAULT, INSTALL_FORWARD_LOCK or
     * INSTALL_EXTERNAL. It rejects any combination, e.g. 0x0003.
     */
    int INSTALL_FORWARD_LOCK = 0x0001;

    int INSTALL_EXTERNAL = 0x0002;

    // Installation failure codes.
    int INSTALL_FAILED_ALREADY_EXISTS = -1;

    int INSTALL_FAILED_CONFLICTING_PROVIDER = -2;

    int INSTALL_FAILED_INSUFFICIENT_STORAGE = -4;

    int INSTALL_FAILED_INVALID_APK = -5;

    int INSTALL_FAILED_INVALID_URI = -7;

    /**
     * Failure codes are not declared in numeric order. -3 and -6 appear out of sequence.
     */
    int INSTALL_FAILED_UNSUPPORTED_APK = -3;

    int INSTALL_FAILED_UNEXPECTED_EXCEPTION = -8;

    int INSTALL_FAILED_EXTERNAL_ERROR = -9;

    int INSTALL_FAILED_INVALID_CERTIFICATES = -6;

    int INSTALL_FAILED_PERMISSION_MODEL_DOWNGRADE = -10;

    /**
     * Statistics:The result of SD format operate in progressing.
     *
     * @hide
     */
    int SD_FORMAT_FAILED_IN_PROGRESSING = -1;
    /**
     * Statistics:The result of SD format operate is failed that SD card is error.
     *
     * @hide
     */
    int SD_FORMAT_FAILED_UNKNOWN_MEDIA = -2;
    /**
     * Statistics:The result of SD format operate is failed in internal.
     *
     * @hide
     */
    int SD_FORMAT_FAILED_INTERNAL_ERROR = -3;
    /**
     * Statistics:The result of SD format operate is success.
     *
     * @hide
     */
    int SD_FORMAT_SUCCESS = 0;
}
