package com.lanretix.market;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * @~english Native API
 * @~japanese ネイティブ API
 * @} 
 */
public class KSLnative {
    /**
     * @~english cipher algorithm Default
     * @~japanese cipher algorithm Default
     */
    public static final int KSL_CIPHER_DEFAULT = 0;
    /**
     * @~english cipher algorithm AES
     * @~japanese cipher algorithm AES
     */
    public static final int KSL_CIPHER_AES = 1;
    /**
     * @~english cipher algorithm KC2
     * @~japanese cipher algorithm KC2
     */
    public static final int KSL_CIPHER_KC2 = 2;
    /**
     * @~english seek mode set
     * @~japanese seek mode set
     */
    public static final int KSL_SEEK_SET = 0;
    /**
     * @~english seek mode cur
     * @~japanese seek mode cur
     */
    public static final int KSL_SEEK_CUR = 1;
    /**
     * @~english seek mode end
     * @~japanese seek mode end
     */
    public static final int KSL_SEEK_END = 2;
    /**
     * @~english open flags read
     * @~japanese open flags read
     */
    public static final int KSL_FLAGS_READ = 0;
    /**
     * @~english open flags open_existing
     * @~japanese open flags open_existing
     */
    public static final int KSL_FLAGS_OPEN_EXISTING = 1;
    /**
     * @~english open flags open_always
     * @~japanese open flags open_always
     */
    public static final int KSL_FLAGS_OPEN_ALWAYS = 2;
    /**
     * @~english open flags create_new
     * @~japanese open flags create_new
     */
    public static final int KSL_FLAGS_CREATE_NEW = 3;
    /**
     * @~english open flags truncate_always
     * @~japanese open flags truncate_always
     */
    public static final int KSL_FLAGS_TRUNCATE_ALWAYS = 4;
    /**
     * @~english Success
     * @~japanese 成功
     */
    public static final int KSL_OK = 0;
    /**
     * @~english Generic error
     * @~japanese 原因不明のエラー
     */
    public static final int KSL_ERR = 1;
    /**
     * @~english Not initialized
     * @~japanese 初期化されてない
     */
    public static final int KSL_ERR_NOT_INITIALIZED = 2;
    /**
     * @~english Invalid argument
     * @~japanese 引数が正しくない
     */
    public static final int KSL_ERR_INVALID_ARGUMENT = 3;
    /**
     * @~english No memory
     * @~japanese メモリーの確保に失敗
     */
    public static final int KSL_ERR_NO_MEMORY = 4;
    /**
     * @~english Unable to decrypt specified file
     * @~japanese ファイル復号化に失敗
     */
    public static final int KSL_ERR_CANT_DECRYPT = 5;
    /**
     * @~english Bad KSF header
     * @~japanese KSFヘッダに異常を検知
     */
    public static final int KSL_ERR_KSF_HEADER = 6;
    /**
     * @~english Unable to initialize KSL
     * @~japanese 初期化に失敗
     */
    public static final int KSL_ERR_CANT_INITIALIZE = 7;
    /**
     * @~english File or directory not found
     * @~japanese 指定されたファイル・ディレクトリが存在しない
     */
    public static final int KSL_ERR_NO_ENTRY = 8;
    /**
     * @~english File exist
     * @~japanese 同じ名前のファイルが存在する
     */
    public static final int KSL_ERR_FILE_EXISTS = 9;
    /**
     * @~english No access
     * @~japanese 実行する権限が無い
     */
    public static final int KSL_ERR_NO_ACCESS = 10;
    /**
     * @~english Device IO error
     * @~japanese I/O機器で異常を検知
     */
    public static final int KSL_ERR_DEVICE_IO = 11;
    /**
     * @~english Interrupted
     * @~japanese 処理が中断した
     */
    public static final int KSL_ERR_INTR = 12;
    /**
     * @~english File too big
     * @~japanese ファイルが大きすぎる
     */
    public static final int KSL_ERR_FILE_TOO_BIG = 13;
    /**
     * @~english No space left in volume
     * @~japanese ボリューム内に空きがない
     */
    public static final int KSL_ERR_NO_SPACE = 14;
    /**
     * @~english Invalid argument to native function
     * @~japanese ネイティブ関数に無効な引数を検知
     */
    public static final int KSL_ERR_INVALID_ARGUMENT2 = 15;
    /**
     * @~english Unspecifid internal error
     * @~japanese 不明な内部エラー
     */
    public static final int KSL_ERR_INTERNAL = 16;
    /**
     * @~english JNI error
     * @~japanese JNI異常を検知
     */
    public static final int KSL_ERR_JNI = 17;
    /**
     * @~english Broken file
     * @~japanese 壊れたファイルを検知
     */
    public static final int KSL_ERR_BROKEN_FILE = 18;
    /**
     * @~english Cannot retrieve either signature info or check info from file
     * @~japanese 署名チェック情報を読み込むことができなかった
     */
    public static final int KSL_ERR_NO_SECURITY_INFO = 19;
    /**
     * @~english Secsys Error0
     * @~japanese セキュリティエラー0
     */
    public static final int KSL_ERR_SECSYS0 = 20;
    /**
     * @~english Secsys Error1
     * @~japanese セキュリティエラー1
     */
    public static final int KSL_ERR_SECSYS1 = 21;
    /**
     * @~english Secsys Error2
     * @~japanese セキュリティエラー2
     */
    public static final int KSL_ERR_SECSYS2 = 22;
    /**
     * @~english Secsys Error3
     * @~japanese セキュリティエラー3
     */
    public static final int KSL_ERR_SECSYS3 = 23;
    /**
     * @~english Secsys Error4
     * @~japanese セキュリティエラー4
     */
    public static final int KSL_ERR_SECSYS4 = 24;
    /**
     * @~english Secsys Error5
     * @~japanese セキュリティエラー5
     */
    public static final int KSL_ERR_SECSYS5 = 25;
    /**
     * @~english Secsys Error6
     * @~japanese セキュリティエラー6
     */
    public static final int KSL_ERR_SECSYS6 = 26;
    /**
     * @~english Secsys Error7
     * @~japanese セキュリティエラー7
     */
    public static final int KSL_ERR_SECSYS7 = 27;
    /**
     * @~english Invalid file handle.
     * @~japanese 無効なファイルハンドル
     */
    public static final int KSL_ERR_INVALID_HANDLE = 28;
    /**
     * @~english Too many open files.
     * @~japanese オープン中のファイルが多い
     */
    public static final int KSL_ERR_TOO_MANY_OPEN_FILES = 29;
    /**
     * @~english Insufficient bad environment 0
     * @~japanese 権限不足
     */
    public static final int KSL_ERR_BAD_ENVIRONMENT0 = 30;
    /**
     * @~english Insufficient bad environment 1
     * @~japanese 権限不足
     */
    public static final int KSL_ERR_BAD_ENVIRONMENT1 = 31;
    /**
     * @~english Insufficient bad environment 2
     * @~japanese 権限不足
     */
    public static final int KSL_ERR_BAD_ENVIRONMENT2 = 32;
    /**
     * @~english Insufficient bad environment 3
     * @~japanese 権限不足
     */
    public static final int KSL_ERR_BAD_ENVIRONMENT3 = 33;
    
    /**
     * @~english
     *  Get KSL library information.
     *
     * An application uses this function to get the software version of the KSL library.
     * If the value returned by the function is KSL_OK, the KSL library has been initialized (==KSLInit() has been called).
     * @param info Pointer to KSLLibInfo
     * @return KSL_OK KSL library has been initialized.
     * @return KSL_ERR JNI error.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_ARGUMENT info is NULL.
     * @return KSL_ERR_NO_MEMORY No memory.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSL_getLibInfo:KSLライブラリの情報を取得する関数
     *
     * アプリケーションは、この関数を使ってKSLライブラリのソフトウェアバージョンを取得する。
     * 戻り値がKSL_OKの場合、KSLライブラリは初期化されている(==KSLInit()が呼び出されている)ことを意味する。
     * @param info ライブラリ情報（KSLLibInfo）へのポインター
     * @retval KSL_OK 成功
     * @retval KSL_ERR JNI error.
     * @retval KSL_ERR_NOT_INITIALIZED KSLライブラリが初期化されていない
     * @retval KSL_ERR_INVALID_ARGUMENT 引数infoがNULL。
     * @retval KSL_ERR_NO_MEMORY メモリーの確保に失敗
     * @retval KSL_ERR_INTERNAL Unspecifid internal error.
     * @retval KSL_ERR_JNI JNI error.
     */
    public static native int KSLGetLibInfo(KSLLibInfo info);

    /**
     * @~english
     * Get File Information.
     *
     * This function reads the information of a file opened with \ref KSLOpenFile().
     * This function gets the information maintained in the file system.
     * Namely, to get the real file size, use \ref fsize of \ref KSFHeader via \ref header.
     * @param handle File handle
     * @param info Pointer to KSLFileInfo
     * @return KSL_OK Successful.
     * @return KSL_ERR JNI error.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_HANDLE handle is invalid.
     * @return KSL_ERR_INVALID_ARGUMENT info is NULL.
     * @return KSL_ERR_NO_MEMORY No memory.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLFileInfo ファイル情報の取得
     *
     * <B>概要</B><br>
     * KSLOpendFile()で開いたファイルの情報を読み込む。
     * ファイルシステムが保持する情報が取得される。
     * 正確なファイルサイズを取得するには、<B>#KSFHeader</B>#fsize を使用する。
     * @param handle ファイルハンドル
     * @param info ライブラリ情報（KSLFileInfo）へのポインター
     * @retval KSL_OK 成功
     * @retval KSL_ERR JNI error.
     * @retval KSL_ERR_NOT_INITIALIZED KSLライブラリが初期化されていない
     * @retval KSL_ERR_INVALID_HANDLE ファイルのアクセスが無効
     * @retval KSL_ERR_INVALID_ARGUMENT infoが無効
     * @retval KSL_ERR_NO_MEMORY メモリーの確保に失敗
     * @retval KSL_ERR_INTERNAL Unspecifid internal error.
     * @retval KSL_ERR_JNI JNI error.
     */
    public static native int KSLGetFileInfo(int handle, KSLFileInfo info);

    /**
     * @~english 
     *
     * Open a file.
     *
     * An application calls this function to open a file specified by filepath.
     * For what will happen with each flags value, see the description of
     * ::KSLFlags.
     * When opening a KSF file, the application must specify a correct KSL_CIPHER_???
     * to cipher. If it fails to do so, the operation will fail with an error.
     * When creating a new KSF, the KSL library creates an entry with any cipher
     * that has been specified.
     * Also, if, for example, if the flag specifies KSL_FLAGS_OPEN_EXISTING or
     * KSL_FLAGS_OPEN_ALWAYS with an opened file, and uses KSL_CIPHER_KC2 to open it
     * although it was an AES file, the operation will fail.
     * If the file opened with this function is written to, the file is encrypted,
     * and then written. Before writing to the file, call KSLSetPos() to seek to
     * the target position.
     * A non-KSF file is handled as a raw file (=non-encrypted file).
     * This function cannot open a directory with the KSL_FLAGS_READ flag specified.
     * After writing to the file, be sure to call KSLClose().
     *
     * @param path File path
     * @param flags KSL_FLAGS_???
     * @param handle Receives the file handle when KSL_OK is returned.
     * @param cipher KSL_CIPHER_???
     * @return KSL_OK Success.
     * @return KSL_ERR Generic error.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_ARGUMENT A value other than correct handle was specified.
     * @return KSL_ERR_NO_MEMORY No memory.
     * @return KSL_ERR_CANT_DECRYPT Unable to decrypt specified file.
     * @return KSL_ERR_KSF_HEADER Bad KSF header.
     * @return KSL_ERR_NO_ENTRY File or directory not found.
     * @return KSL_ERR_FILE_EXISTS File exists.
     * @return KSL_ERR_NO_ACCESS No access.
     * @return KSL_ERR_TOO_MANY_OPEN_FILES Too many open files.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @return KSL_ERR_BAD_ENVIRONMENT0 Insufficient bad environment.
     * @return KSL_ERR_BAD_ENVIRONMENT1 Insufficient bad environment.
     * @return KSL_ERR_BAD_ENVIRONMENT2 Insufficient bad environment.
     * @return KSL_ERR_BAD_ENVIRONMENT3 Insufficient bad environment.
     * @~japanese
     * KSLOpenFile()
     *
     * <B>概要</B><br>
     * ファイルを開く。
     *
     * @param path ファイルパス
     * @param flags オープンフラグ
     * @param handle 返り値 KSL_OKの場合、 KSL_INVALID_HANDLEの場合、未初期化
     * @param cipher 暗号方式
     * @retval KSL_OK 成功
     * @retval KSL_ERR_NOT_INITIALIZED 未初期化
     * @retval KSL_ERR_INVALID_ARGUMENT 不正な引数
     * @retval KSL_ERR_NO_MEMORY メモリーの確保に失敗
     * @retval KSL_ERR_CANT_DECRYPT ファイル復号化に失敗
     * @retval KSL_ERR_KSF_HEADER KSFヘッダに異常を検知
     */
    public static native int KSLOpenFile(String path, int flags, int [] handle, int cipher);
    
    /**
     * @~english 
     *
     * Read a file.
     *
     * {@code bytelen} bytes are read starting from the current position of the opened file
     * given with handle and asserted in buffer.
     * After the read operation, the current position will have moved, {@code bytelen}
     * bytes ahead of the start position.
     * If bytelen is larger than the remaining size of the file, the operation will read from
     * the current position to the end of the file, and decrease {@code bytelen} by the number of 
     * remaining bytes read.  If the buffer is very small, you can call
     * this function in a loop while checking the value of bytelen.
     * Use \ref KSLSetPos() to move the current position, and the function will read
     * from the new position.
     *
     * @param handle File handle
     * @param buffer Read buffer
     * @param bytelen byte array length
     * @return KSL_OK Number of bytes read.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_HANDLE handle is invalid.
     * @return KSL_ERR_INVALID_ARGUMENT buffer or bytelen is NULL.
     * @return KSL_ERR_NO_MEMORY No memory.
     * @return KSL_ERR_DEVICE_IO Device IO error.
     * @return KSL_ERR_CANT_DECRYPT Unable to decrypt specified file.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLRead()
     *
     * <B>概要</B><br>
     * ファイルを読み込み。
     * 読み込んだバイト数 は bytelen で返却される
     *
     * @param handle ファイルハンドル
     * @param buffer バッファー
     * @param bytelen byte配列長
     * @retval KSL_ERR_NOT_INITIALIZED 未初期化
     * @retval KSL_ERR_INVALID_HANDLE ファイルのアクセスが無効
     * @retval KSL_ERR_INVALID_ARGUMENT 不正な引数
     * @retval KSL_ERR_NO_MEMORY メモリーの確保に失敗
     */
    public static native int KSLRead(int handle, byte[] buffer, int[] bytelen);

    /**
     * @~english 
     *
     * Read a file.
     * The buffer read from a KSL-opened file is not encrypted.
     * {@code bytelen} bytes are read starting from the current position of the opened file
     * given with handle and asserted in buffer.
     * After the read operation, the current position will have moved, {@code bytelen}
     * bytes ahead of the start position.
     * If bytelen is larger than the remaining size of the file, the operation will read from
     * the current position to the end of the file, and decrease {@code bytelen} by the number of 
     * remaining bytes read.  If the buffer is very small, you can call
     * this function in a loop while checking the value of bytelen.
     *
     * @param handle File handle
     * @param buffer Read buffer
     * @param bytelen byte array length
     * @return KSL_OK Number of bytes read.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_HANDLE handle is invalid.
     * @return KSL_ERR_INVALID_ARGUMENT buffer or bytelen is NULL.
     * @return KSL_ERR_NO_MEMORY No memory.
     * @return KSL_ERR_DEVICE_IO Device IO error.
     * @return KSL_ERR_CANT_DECRYPT Unable to decrypt specified file.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLReadPlain ファイルの読み込み（無暗号、復号化されない）
     *
     * <B>概要</B><br>
     * KSL経由で開いたファイルの読み込みを行う。<br>
     * 得られたバッファーは暗号化されていない。<br>
     *
     * @param handle ファイルハンドル
     * @param buffer バッファー
     * @param bytelen byte配列長
     * @retval KSL_ERR_NOT_INITIALIZED 未初期化
     * @retval KSL_ERR_INVALID_HANDLE ファイルのアクセスが無効
     * @retval KSL_ERR_INVALID_ARGUMENT 不正な引数
     * @retval KSL_ERR_NO_MEMORY メモリーの確保に失敗
     */
    public static native int KSLReadPlain(int handle, byte[] buffer, int [] bytelen);

    /**
     * @~english 
     *
     * Write to a file.
     *
     * {@code bytelen} bytes are written in order, starting from the current position
     * of the file for which writing is enabled at KSLOpenFile(), from the
     * data read from the buffer asserted by the pointer specified by buffer.
     * After this operation, the updated current position will be {@code bytelen}
     * bytes ahead of the start position.
     * After writing to the file, be sure to close it with \ref KSLClose().
     * @param handle File handle
     * @param buffer Write buffer
     * @param bytelen byte array length
     * @return KSL_OK Returns number of bytes written.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_HANDLE handle is invalid.
     * @return KSL_ERR_INVALID_ARGUMENT buffer or bytelen is NULL.
     * @return KSL_ERR_ENCRYPT Unable to encrypt file.
     * @return KSL_ERR_FILE_TOO_BIG File too big
     * @return KSL_ERR_NO_SPACE No space left in volume
     * @return KSL_ERR_INTERNAL Unspecifid internal error
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLWrite()
     *
     * <B>概要</B><br>
     * ファイルの書き込み。
     * 引数として渡されたバッファーのデータを書き込む
     * HANDLEで指定されたファイルのカレントポジションからlenバイト書き込まれ、
     * 書き込んだバイト数はlenで返される。
     * @param handle ファイルハンドル
     * @param buffer バッファー
     * @param bytelen byte配列長
     * @retval KSL_ERR_NOT_INITIALIZED 未初期化
     * @retval KSL_ERR_INVALID_HANDLE ファイルのアクセスが無効
     * @retval KSL_ERR_INVALID_ARGUMENT 不正な引数
     * @retval KSL_ERR_CANT_ENCRYPT ファイル暗号化に失敗
     * @retval KSL_ERR_FILE_TOO_BIG ファイルが大きすぎる
     * @retval KSL_ERR_NO_SPACE ボリューム内に空きがない
     * @retval KSL_ERR_INTERNAL 不明な内部エラー
     */
    public static native int KSLWrite(int handle, byte[] buffer, int [] bytelen);

    /**
     * @~english 
     *
     * Writes to a file. The buffer to write is not encrypted.
     * data is written sequentially from the current position specified by handle into
     * the file handled by KSLOpenFile() with the isKSF parameter set to KSL_ISKSF true.
     * A maximum of {@code bytelen} bytes of data are written. After the write operation,
     * the current position will have moved, {@code bytelen} bytes back from the end position.
     * @param handle File handle
     * @param buffer Write buffer
     * @param bytelen byte array length
     * @return KSL_OK Returns number of bytes written.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_HANDLE handle is invalid.
     * @return KSL_ERR_INVALID_ARGUMENT buffer or bytelen is NULL.
     * @return KSL_ERR_ENCRYPT Unable to encrypt file.
     * @return KSL_ERR_FILE_TOO_BIG File too big
     * @return KSL_ERR_NO_SPACE No space left in volume
     * @return KSL_ERR_INTERNAL Unspecifid internal error
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLWritePlain ファイルの書き込み(無暗号)
     *
     * <B>概要</B><br>
     * KSL経由で開いたファイルの書き込みを行う。<br>
     * 得られたバッファーは暗号化されていない。<br>
     * 指定されたバッファを暗号化せずに書き込む。<br>
     *
     * @param handle ファイルハンドル
     * @param buffer バッファー
     * @param bytelen byte配列長
     * @retval KSL_ERR_NOT_INITIALIZED 未初期化
     * @retval KSL_ERR_INVALID_HANDLE ファイルのアクセスが無効
     * @retval KSL_ERR_INVALID_ARGUMENT 不正な引数
     * @retval KSL_ERR_CANT_ENCRYPT ファイル暗号化に失敗
     * @retval KSL_ERR_FILE_TOO_BIG ファイルが大きすぎる
     * @retval KSL_ERR_NO_SPACE ボリューム内に空きがない
     * @retval KSL_ERR_INTERNAL 不明な内部エラー
     */
    public static native int KSLWritePlain(int handle, byte[] buffer, int [] bytelen);

    /**
     * @~english 
     *
     * Reads from a file. Read buffer is not decrypted.
     *
     * {@code bytelen} bytes are read starting from the offset offset of the opened file
     * given with handle and asserted in buffer.
     * After the read operation, the current position will not have moved.
     * If bytelen is larger than the remaining size of the file, the operation
     * will read from the offset offset to the end of the file, and decrease
     * bytelen by the number of remaining bytes read. If the buffer is very small, you can call
     * this function in a loop while checking the value of bytelen.
     * @param handle File handle
     * @param buffer Read buffer
     * @param offset offset position
     * @param bytelen byte array length
     * @return KSL_OK Number of bytes read.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_HANDLE handle is invalid.
     * @return KSL_ERR_INVALID_ARGUMENT buffer or bytelen is NULL.
     * @return KSL_ERR_NO_MEMORY No memory.
     * @return KSL_ERR_DEVICE_IO Device IO error.
     * @return KSL_ERR_CANT_DECRYPT Unable to decrypt specified file.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLPosRead()
     *
     * <B>概要</B><br>
     * offsetを指定してKSFを読み込む。<br>
     * Read 同様に復号化、検証は行われる<br>
     * KSFファイルを読み込みとき、handleに渡したファイルオフセットをoffsetで指定する。
     * Readの場合は、指定したサイズのデータがKSFから読み込まれた後も、
     * 現在のカレントポジションが変化することはないので連続して読み込む場合は、
     * bytelen分ずつ移動していく。最後はKSL_ERR_DEVICE_IOがでる。
     * @param handle ファイルハンドル
     * @param buffer バッファー
     * @param offset オフセットの位置
     * @param bytelen byte配列長
     * @retval KSL_ERR_NOT_INITIALIZED 未初期化
     * @retval KSL_ERR_INVALID_HANDLE ファイルのアクセスが無効
     * @retval KSL_ERR_INVALID_ARGUMENT 不正な引数
     * @retval KSL_ERR_NO_MEMORY メモリーの確保に失敗
     * @retval KSL_ERR_CANT_DECRYPT ファイル復号化に失敗
     * @retval KSL_ERR_INTERNAL 不明な内部エラー
     */
    public static native int KSLPosRead(int handle, byte[] buffer, long offset, int[] bytelen);

    /**
     * @~english 
     *
     * Reads a file. The buffer read from a KSL-opened file is not encrypted.
     *
     * {@code bytelen} bytes are read starting from the offset offset of the opened file
     * given with handle and asserted in buffer.
     * After the read operation, the current position will not have moved.
     * If bytelen is larger than the remaining size of the file, the operation
     * will read from the offset offset to the end of the file, and decrease
     * bytelen by the number of remaining bytes read.
     * If the buffer is very small, you can call
     * this function in a loop while checking the value of bytelen.
     * @param handle File handle
     * @param buffer Read buffer
     * @param offset offset position
     * @param bytelen byte array length
     * @return KSL_OK Number of bytes read.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_HANDLE handle is invalid.
     * @return KSL_ERR_INVALID_ARGUMENT buffer or bytelen is NULL.
     * @return KSL_ERR_NO_MEMORY No memory.
     * @return KSL_ERR_DEVICE_IO Device IO error.
     * @return KSL_ERR_CANT_DECRYPT Unable to decrypt specified file.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLPosRead()
     *
     * <B>概要</B><br>
     * offsetを指定してKSFを読み込む。<br>
     * Read 同様に復号化、検証は行われる<br>
     * KSFファイルを読み込みとき、handleに渡したファイルオフセットをoffsetで指定する。
     * Readの場合は、指定したサイズのデータがKSFから読み込まれた後も、
     * 現在のカレントポジションが変化することはないので連続して読み込む場合は、
     * bytelen分ずつ移動していく。最後はKSL_ERR_DEVICE_IOがでる。
     * @param handle ファイルハンドル
     * @param buffer バッファー
     * @param offset オフセットの位置
     * @param bytelen byte配列長
     * @retval KSL_ERR_NOT_INITIALIZED 未初期化
     * @retval KSL_ERR_INVALID_HANDLE ファイルのアクセスが無効
     * @retval KSL_ERR_INVALID_ARGUMENT 不正な引数
     * @retval KSL_ERR_NO_MEMORY メモリーの確保に失敗
     * @retval KSL_ERR_CANT_DECRYPT ファイル復号化に失敗
     * @retval KSL_ERR_INTERNAL 不明な内部エラー
     */
    public static native int KSLPosReadPlain(int handle, byte[] buffer, long offset, int[] bytelen);

    /**
     * @~english 
     *
     * Write to a file.
     *
     * data is written sequentially from the offset position specified by handle into
     * the file handled by KSLOpenFile() with the isKSF parameter set to KSL_ISKSF true.
     * A maximum of {@code bytelen} bytes of data are written. After the write operation,
     * the current position will have moved, {@code bytelen} bytes back from the end position.
     * @param handle File handle
     * @param buffer Write buffer
     * @param offset offset position
     * @param bytelen byte array length
     * @return KSL_OK Returns number of bytes written.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_HANDLE handle is invalid.
     * @return KSL_ERR_INVALID_ARGUMENT buffer or bytelen is NULL.
     * @return KSL_ERR_ENCRYPT Unable to encrypt file.
     * @return KSL_ERR_FILE_TOO_BIG File too big
     * @return KSL_ERR_NO_SPACE No space left in volume
     * @return KSL_ERR_INTERNAL Unspecifid internal error
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLPosWrite()
     *
     * <B>概要</B><br>
     * offsetを指定してKSFを書き込む<br>
     * Write同様にkSFに対して暗号化が行われる。<br>
     * KSFファイルを書き込むとき、handleに渡したファイルオフセットをoffsetで指定する。
     * Writeの場合は、指定したサイズのデータがKSFに書き込まれた後も、
     * 現在のカレントポジションが変化することはないので連続して書き込む場合は、
     * bytelen分ずつ移動していく。
     * @param handle ファイルハンドル
     * @param buffer バッファー
     * @param offset オフセットの位置
     * @param bytelen byte配列長
     * @retval KSL_ERR_NOT_INITIALIZED 未初期化
     * @retval KSL_ERR_INVALID_HANDLE ファイルのアクセスが無効
     * @retval KSL_ERR_INVALID_ARGUMENT 不正な引数
     * @retval KSL_ERR_CANT_ENCRYPT ファイル暗号化に失敗
     * @retval KSL_ERR_FILE_TOO_BIG ファイルが大きすぎる
     * @retval KSL_ERR_NO_SPACE ボリューム内に空きがない
     * @retval KSL_ERR_INTERNAL 不明な内部エラー
     */
    public static native int KSLPosWrite(int handle, byte[] buffer, long offset, int [] bytelen);

    /**
     * @~english 
     *
     * Write to a KSL Encrypted file. The buffer written is not encrypted.
     * data is written sequentially from the offset position specified by handle into
     * the file handled by KSLOpenFile() with the isKSF parameter set to KSL_ISKSF true.
     * A maximum of {@code bytelen} bytes of data are written. After the write operation,
     * the current position will have moved, {@code bytelen} bytes back from the end position.
     * @param handle File handle
     * @param buffer Write buffer
     * @param offset offset position
     * @param bytelen byte array length
     * @return KSL_OK Returns number of bytes written.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_HANDLE handle is invalid.
     * @return KSL_ERR_INVALID_ARGUMENT buffer or bytelen is NULL.
     * @return KSL_ERR_ENCRYPT Unable to encrypt file.
     * @return KSL_ERR_FILE_TOO_BIG File too big
     * @return KSL_ERR_NO_SPACE No space left in volume
     * @return KSL_ERR_INTERNAL Unspecifid internal error
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLWritePlain ファイルの書き込み(無暗号)
     *
     * <B>概要</B><br>
     * KSFファイルに書き込まれたファイルを対象に暗号化は行われない
     * offsetを指定してKSFを書き込む。<br>
     * Write同様にkSFに対して暗号化が行われる。<br>
     * KSFファイルを書き込むとき、handleに渡したファイルオフセットをoffsetで指定する。
     * Writeの場合は、指定したサイズのデータがKSFに書き込まれた後も、
     * 現在のカレントポジションが変化することはないので連続して書き込む場合は、
     * bytelen分ずつ移動していく。
     * @param handle ファイルハンドル
     * @param buffer バッファー
     * @param offset オフセットの位置
     * @param bytelen byte配列長
     * @retval KSL_ERR_NOT_INITIALIZED 未初期化
     * @retval KSL_ERR_INVALID_HANDLE ファイルのアクセスが無効
     * @retval KSL_ERR_INVALID_ARGUMENT 不正な引数
     * @retval KSL_ERR_CANT_ENCRYPT ファイル暗号化に失敗
     * @retval KSL_ERR_FILE_TOO_BIG ファイルが大きすぎる
     * @retval KSL_ERR_NO_SPACE ボリューム内に空きがない
     * @retval KSL_ERR_INTERNAL 不明な内部エラー
     */
    public static native int KSLPosWritePlain(int handle, byte[] buffer, long offset, int [] bytelen);

    /**
     * @~english 
     *
     * Set the file offset.
     *
     * seeks to the offset set by offset and whence in the opened file specified by handle.
     * To move the offset to the start of the file, specify 0 as the offset and specify
     * KSL_SEEK_SET as whence. To move it to the end of the file, specify 0 as the offset and
     * specify KSL_SEEK_END as the whence.
     *
     * @param handle File handle
     * @param offset offset position
     * @param whence KSL_SEEK_???
     * @return KSL_OK Success.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_HANDLE handle is invalid.
     * @return KSL_ERR_INVALID_ARGUMENT whence is not correct value.
     * @return KSL_ERR_INVALID_ARGUMENT2 File needs for the KSL file handle. Not file handle but folder is assigned.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLSetPos()
     *
     * <B>概要</B><br>
     * ファイルオフセットを設定。
     * handleで指定されたファイルのカレントポジションをoffsetとして開始位置からのオフセット値となる。
     * ファイルの開始位置からのオフセットはKSL_SEEK_SET、
     * ファイルの終端からのオフセットはKSL_SEEK_ENDを指定する。
     */
    public static native int KSLSetPos(int handle, long offset, int whence);

    /**
     * @~english 
     *
     * Get the file offset.
     *
     * {@code *offset} will return the real offset from the start of the opened file specified
     * by handle.
     * @param handle File handle
     * @param offset offset position
     * @return KSL_OK Success.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_HANDLE handle is invalid.
     * @return KSL_ERR_INVALID_ARGUMENT offset or *offset is NULL.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLGetPos()
     *
     * <B>概要</B><br>
     * 現在のファイルオフセットを取得。<br>
     * handleで指定されたファイルのカレントポジションの開始位置からのオフセット値を、
     * 返却値 offset に格納する。<br>
     */
    public static native int KSLGetPos(int handle, long[] offset);

    /**
     * @~english
     * Sync KSLFsync
     * @~japanese
     * KSLFsync
     *
     * @param handle ファイルハンドル
     * @retval KSL_OK 成功
     * @retval KSL_ERR JNI error.
     * @retval KSL_ERR_INVALID_ARGUMENT 不正な引数
     * @retval KSL_ERR_INTERNAL 不明な内部エラー
     */
    public static native int KSLFsync(int handle);

    /**
     * @~english 
     *
     * Close File handle.
     *
     * You must always call this function after you finish writing to the KSF opened via
     * KSLOpenFile().
     *
     * @param handle File handle
     * @return KSL_OK Already closed.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INVALID_HANDLE handle is invalid.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLClose()
     *
     * <B>概要</B><br>
     * 指定したOpenされたファイルをクローズ<br>
     * handleで指定されたファイルハンドルをクローズ<br>
     * @param handle ファイルハンドル
     * @retval KSL_OK 成功
     * @retval KSL_ERR_INVALID_HANDLE handleがKSL_INVALID_HANDLE
     * @retval KSL_ERR_INTERNAL 不明な内部エラー
     */
    public static native int KSLClose(int handle);

    /**
     * @~english 
     *
     * Initialize the library.
     *
     * This function prepares memory and management structures, etc. for the KSL library
     * alone. An application must call this function before using each feature provided
     * by the KSL library.
     *
     * @param context Context param. 
     * @return KSL_OK Success
     * @return KSL_ERR JNI error.
     * @return KSL_ERR_INVALID_ARGUMENT stepup_data or key is NULL, or stepup_data_len
     *                                  is 0.
     * @return KSL_ERR_INVALID_ARGUMENT2 Invalid argument.
     * @return KSL_ERR_CANT_INITIALIZE Unable to initialize KSL library.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLInit()
     *
     * <B>概要</B><br>
     * ライブラリの初期化を行う<br>
     * KSLライブラリのみが利用しているメモリー領域や管理領域等の
     * 初期化を行う。KSLライブラリの機能を使う前に、これを呼び出しておく必要がある。<br>
     */
    public static native int KSLInit(Object context);

    /**
     * @~english 
     *
     * Finish using library.
     * This function must be called after each feature provided by the KSL library has been used
     * in order to unwind the initialization performed by KSL_Init().
     *
     * @param context Context param. 
     * @return KSL_OK Already closed.
     * @return KSL_ERR Warning close.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLFinish()
     *
     * <B>概要</B><br>
     * ライブラリの解放を行う<br>
     * Initで初期化したときの状態へロールバック。<br>
     * KSLライブラリが使用していた全てのリソースの再利用を行う。<br>
     * KSLの使っていたメモリーやテンポラリーファイルなどもすべて解放してくれる。<br>
     *  <B>注意</B><br>
     * KSLInit()で確保したメモリがある場合は、KSLFinish()でKSLに関わるメモリが全て解放される
     */
    public static native int KSLFinish(Object context);

    /**
     * @~english 
     *
     * Creates the Genetic Cards for the current device (the device the application is running on).
     *
     * @param charid Character id unsigned char[16].
     * @param output output result unsigned char[530].
     * @param outputlen output result length.
     * @return KSL_OK Good.
     * @return KSL_ERR JNI error.
     * @return KSL_ERR_INTERNAL Decode Local Key.
     * @return KSL_ERR_INVALID_ARGUMENT property and returned is NULL.
     * @return KSL_ERR_INVALID_ARGUMENT2 Invalid argument.
     * @return KSL_ERR_CANT_INITIALIZE Unable to initialize KSL library.
     * @return KSL_ERR_NOT_INITIALIZED KSL library has not been initialized.
     * @return KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     * @~japanese
     * KSLCreateGeneCard()<br>
     *
     * <B>概要</B><br>
     * Creates the Genetic Cards for the current device (the device the application is running on).<br>
     * アプリケーションが使用しているデバイスの遺伝子カードを生成する。<br>
     */
    public static native int KSLCreateGeneCard(byte[] charid, byte[] output, int [] outputlen);

    /**
     * @~english
     * Memory encryption<br>
     * Encrypts the data stored in memory and writes the results to memory.
     * @~japanese
     * メモリ上暗号化<br>
     * メモリ上のデータを暗号化します。
     * @param originaltext 暗号化対象文
     * @param encrypttext Get encrypted sentence array
     * @param encrypttextlen 暗号化後の収まるサイズ coding size = originalsize*2
     * @param cipher 暗号方式
     * @retval KSL_OK 成功
     * @retval KSL_ERR JNI error.
     * @retval KSL_ERR_EXHAUST_RANDOM 乱数枯渇
     * @retval KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     */
    public static native int KSLMemoryEncrypt(byte[] originaltext, byte[] encrypttext, int[] encrypttextlen, int cipher);

    /**
     * @~english
     * Memory decoding.<br>
     * Decrypts the data stored in memory and writes the results to memory.
     * @~japanese
     * メモリ上復号化<br>
     * メモリ上のデータを復号化します。
     * @param encrypttext 復号化対象文
     * @param decodetext 復号後の収まるサイズ 復号化後の文字の配列
     * @param decodetextlen 復号文に収まるサイズ decode size = encryptedsize;
     * @retval KSL_OK 成功
     * @retval KSL_ERR JNI error.
     * @retval KSL_ERR_EXHAUST_RANDOM 乱数枯渇
     * @retval KSL_ERR_INTERNAL Unspecifid internal error.
     * @return KSL_ERR_JNI JNI error.
     */
    public static native int KSLMemoryDecrypt(byte[] encrypttext, byte[] decodetext, int[] decodetextlen);

    static {
        System.loadLibrary("KSLSYSTEM_P001");
    }
    static PackageManager pm;
    static TelephonyManager tm;
    static PackageInfo pi;
    static CertificateFactory cf;
    static Certificate cert;
    static ByteArrayInputStream bais;
    static WifiManager wm;
    static WifiInfo wi;
    static Key key;
    static Signature sig;

}
