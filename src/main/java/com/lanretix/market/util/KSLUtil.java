/*
 * Keeps a key/value text map in a per-package file that the native KSL library reads and writes,
 * for example "KEY_A=1\tKEY_B=2\t". Each native session runs in the same order: a READ_PHONE_STATE
 * check below API 30, then KSLInit, open, a single read or write, and close. Lookups read the
 * whole file (retried by readAgain) and pull one value out with a regex. Updates and deletes
 * rebuild the full text and rewrite it through writeAll, which keeps a ".bak" copy until the write
 * succeeds. While DataManager reports the startup setting, a fixed set of keys is served from
 * DataManager instead of the file, and writes and deletes for those keys are skipped.
 */
package com.lanretix.market.util;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanretix.market.KSLnative;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.KslFile;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.database.MarketAuthDao;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.exception.RuntimePermissionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance works on one file, named by filePath; every open, read, write and existence check
 * in the instance uses that path. Native result codes are turned into OutOfMemoryError,
 * InsufficientStorageException or IOException.
 */
public class KSLUtil
{

    /**
     * KSLファイルパス<BR>
     */
    public static final String KSL_FILE_PATH_FORMAT_DEFAULT = "/data/data/%s/market.ksf";

    /**
     * Only deleteLicenseAuthFile builds this path by itself; to read or write this file, an
     * instance must be pointed at it with setFilePath.
     */
    public static final String KSL_FILE_PATH_FORMAT_LICENSE_AUTH = "/data/data/%s/market_license_auth.ksf";
    /**
     * KSL ファイルリトライ回数
     */
    public static final int READ_AGAIN_COUNT = 3;

    /**
     * KSL ライブラリが持つ以下のエラーコード<BR>
     * KSL_OK<BR>
     * KSL_ERR<BR>
     * KSL_ERR_NO_MEMORY<BR>
     * KSL_ERR_NO_SPACE<BR>
     */
    static
    {
        // The fields declared below have no initializers of their own, so the values assigned here
        // are the ones that stay in effect. Every native open, read and write result is compared
        // against them to pick the exception thrown.
        KSL_OK = 0;
        KSL_ERR = 1;
        KSL_ERR_NO_MEMORY = 4;
        KSL_ERR_NO_SPACE = 14;
    }

    /**
     * The success code; any other open, read or write result is handled as a failure.
     */
    public static int KSL_OK;

    /**
     * Not singled out anywhere; like any other unlisted code, it ends in an IOException.
     */
    public static int KSL_ERR;

    /**
     * Mapped to OutOfMemoryError in write, writeAll and read.
     */
    public static int KSL_ERR_NO_MEMORY;

    /**
     * Mapped to InsufficientStorageException in write, writeAll and read.
     */
    public static int KSL_ERR_NO_SPACE;



    /**
     * KSLに書き出すKey-Valueの形式<BR>
     */
    public static final String KSL_HASHMAP_WRITE_FORMAT_DEFAULT = "%s=%s\t";

    /**
     * KSLに書き出すKey-Valueの形式EOF<BR>
     */
    public static final String KSL_HASHMAP_WRITE_FORMAT_EOF = "%s=%s";

    /**
     * KSL正規表現<BR>
     */
    public static final String KSL_HASHMAP_RE_FORMAT_DEFAULT = "%s=[^\t]+\t";

    /**
     * KSL正規表現EOF<BR>
     */
    public static final String KSL_HASHMAP_RE_FORMAT_EOF = "%s=(.|\\s)+";

    /**
     * Matches one whole entry: "KEY", then word characters or dots, '=', a value with no tab, and
     * the trailing tab. For "KEY_A=1\tKEY_B=2\t" it finds "KEY_A=1\t" and then "KEY_B=2\t". When
     * writeToKsfHashMap and delete rebuild the text, an entry is carried over only if it matches
     * this pattern, so the key must start with "KEY" and the entry must end with a tab.
     */
    private static final String KSL_HASHMAP_RE_GET_ALL_DATA = "KEY[\\.\\w]+=[^\t]+\t";

    /**
     * 利用側のアクセスキー<BR>
     */
    public static final String KEY_SYSTEM_AU_ONE_ID = "KEY_SYSTEM_AU_ONE_ID";
    /**
     * auONE ID通知機能、aliasの紐付けキー<BR>
     */
    public static final String KEY_ALIAS_AU_ONE_ID = "KEY_ALIAS_AU_ONE_ID";
    /**
     * マーケットアクセス用トークン<BR>
     */
    public static final String KEY_MARKET_AUTH = "KEY_MARKET_AUTH";

    public static final String KEY_ASTPROXY_ASTID_SET = "KEY_ASTPROXY_ASTID_SET";

    public static final String KEY_ASTPROXY_AUONE_TOKEN_SET = "KEY_ASTPROXY_AUONE_TOKEN_SET";

    /**
     * Keys ending in an underscore are stored exactly as given by the methods here. Any text added
     * to such a key must consist of word characters or dots, or the rebuild pattern will not keep
     * the entry. Of these keys, only KEY_LAST_AUONE_TOKEN_ is in the startup key set.
     */
    public static final String KEY_AUONE_SECRET_TOKEN_ = "KEY_AUONE_SECRET_TOKEN_";

    public static final String KEY_AUONE_TOKEN_ = "KEY_AUONE_TOKEN_";

    public static final String KEY_MARKET_LICENSE_AUTH_AU_FLG_ = "KEY_MARKET_LICENSE_AUTH_AU_FLG_";

    public static final String KEY_MARKET_LICENSE_AUTH_UQ_FLG_ = "KEY_MARKET_LICENSE_AUTH_UQ_FLG_";

    public static final String KEY_MARKET_LICENSE_AUTH_ACCOUNT_STATUS_ = "KEY_MARKET_LICENSE_AUTH_ACCOUNT_STATUS_";

    public static final String KEY_MARKET_LICENSE_AUTH_PREMIUM_STATUS_ = "KEY_MARKET_LICENSE_AUTH_PREMIUM_STATUS_";

    public static final String KEY_MARKET_LICENSE_AUTH_BU_STATUS_ = "KEY_MARKET_LICENSE_AUTH_BU_STATUS_";

    public static final String KEY_MARKET_LICENSE_AUTH_LOG_STATUS_ = "KEY_MARKET_LICENSE_AUTH_LOG_STATUS_";

    public static final String KEY_MARKET_LICENSE_AUTH_SEED_ = "KEY_MARKET_LICENSE_AUTH_SEED_";

    public static final String KEY_MARKET_LICENSE_AUTH_INFO_ = "KEY_MARKET_LICENSE_AUTH_INFO_";

    public static final String KEY_MARKET_LICENSE_AUTH_ELAPSEDTIME_ = "KEY_MARKET_LICENSE_AUTH_ELAPSEDTIME_";

    public static final String KEY_MARKET_LICENSE_AUTH_CACHETIME_ = "KEY_MARKET_LICENSE_AUTH_CACHETIME_";

    public static final String KEY_MARKET_LICENSE_AUTH_CREATE_TIME_ = "KEY_MARKET_LICENSE_AUTH_CREATE_TIME_";

    public static final String KEY_MARKET_LICENSE_AUTH_PACKAGE_NAME_ = "KEY_MARKET_LICENSE_AUTH_PACKAGE_NAME_";

    public static final String KEY_LICENSE_AUTH_AU_FLG_ = "KEY_LICENSE_AUTH_AU_FLG_";

    public static final String KEY_LICENSE_AUTH_UQ_FLG_ = "KEY_LICENSE_AUTH_UQ_FLG_";

    public static final String KEY_LICENSE_AUTH_ACCOUNT_STATUS_ = "KEY_LICENSE_AUTH_ACCOUNT_STATUS_";

    public static final String KEY_LICENSE_AUTH_PREMIUM_STATUS_ = "KEY_LICENSE_AUTH_PREMIUM_STATUS_";

    public static final String KEY_LICENSE_AUTH_BU_STATUS_ = "KEY_LICENSE_AUTH_BU_STATUS_";

    public static final String KEY_LICENSE_AUTH_LOG_STATUS_ = "KEY_LICENSE_AUTH_LOG_STATUS_";

    public static final String KEY_LICENSE_AUTH_SEED_ = "KEY_LICENSE_AUTH_SEED_";

    public static final String KEY_LICENSE_AUTH_INFO_ = "KEY_LICENSE_AUTH_INFO_";

    public static final String KEY_LICENSE_AUTH_ELAPSEDTIME_ = "KEY_LICENSE_AUTH_ELAPSEDTIME_";

    public static final String KEY_LICENSE_AUTH_CACHETIME_ = "KEY_LICENSE_AUTH_CACHETIME_";

    public static final String KEY_LICENSE_AUTH_CREATE_TIME_ = "KEY_LICENSE_AUTH_CREATE_TIME_";

    public static final String KEY_LICENSE_AUTH_PACKAGE_NAME_ = "KEY_LICENSE_AUTH_PACKAGE_NAME_";

    public static final String KEY_ALIAS_AUONE_ID_ = "KEY_ALIAS_AUONE_ID_";


    /**
     * 最終AuOneトークン
     */
    public static final String KEY_LAST_AUONE_TOKEN_ = "KEY_LAST_AUONE_TOKEN_";
    /**
     * CPキー
     */
    public static final String KEY_CP_KEY = "KEY_CP_KEY";
    /**
     * CPシークレットキー
     */
    public static final String KEY_CP_SECRET = "KEY_CP_SECRET";
    /**
     * MarketAuth更新間隔
     */
    public static final String KEY_MARKET_AUTH_UPDATE_INTERVAL = "KEY_MARKET_AUTH_UPDATE_INTERVAL";
    /**
     * 経過日数開始日
     */
    public static final String KEY_PASSDAY_START = "KEY_PASSDAY_START";
    /**
     * 経過日数終了日
     */
    public static final String KEY_PASSDAY_END = "KEY_PASSDAY_END";
    /**
     * MarketAuth AuONE_ID
     */
    public static final String KEY_MARKET_AUTH_SYSTEM_AUONE_ID = "KEY_MARKET_AUTH_SYSTEM_AUONE_ID";
    /**
     * MarketAuth AliasAuONE_ID
     */
    public static final String KEY_MARKET_AUTH_ALIAS_AUONE_ID = "KEY_MARKET_AUTH_ALIAS_AUONE_ID";
    /**
     * AUTH_COOKIE
     */
    public static final String KEY_AUTH_COOKIE = "KEY_AUTH_COOKIE";

    public static final String KEY_CACHE_EXTEND_PERIOD_FLG_ = "KEY_CACHE_EXTEND_PERIOD_FLG_";
    /**
     * コンテキスト<BR>
     */
    private Context context = null;

    /**
     * KSLファイルパス<BR>
     */
    private String filePath = null;

    /**
     * TAG<BR>
     */
    private final static String TAG = KSLUtil.class.getName();


    /**
     * Retargets every instance method that uses filePath. deleteDefaultFile and
     * deleteLicenseAuthFile do not use it and build their paths from the package name again.
     */
    public void setFilePath(final String filePath)
    {
        this.filePath = filePath;
    }
    /**
     * コンストラクタ<BR>
     *
     * @param context
     */
    public KSLUtil(final Context context)
    {
        this.context = context;
        // With a package name of "com.example", the path becomes
        // "/data/data/com.example/market.ksf".
        this.filePath = String.format(KSL_FILE_PATH_FORMAT_DEFAULT, context.getPackageName());
    }

    /**
     * Open処理<BR>
     *
     * @param flg
     *            open対象ファイル使用フラグ
     * @param kslHandle
     *            KSLハンドル
     * @return KSLライブラリからの返値
     */
    public int defaultKSLOpenFile(final int flg, final int[] kslHandle)
    {
        // The native call writes the handle into kslHandle[0] and returns a raw code that is only
        // logged here. Callers pass 1 for the check-only opens and 2 for reading, writing and
        // creating the file. The open in checkKslFileRegenerate relies on flag 2 creating a file
        // that does not exist.
        final int openResult = KSLnative.KSLOpenFile(this.filePath, flg, kslHandle, 0);
        KLog.d(TAG, "KSLOpen result:" + openResult);
        return openResult;
    }

    /**
     * Close処理<BR>
     *
     * @param kslHandle
     *            KSLハンドル
     * @return KSLライブラリからの返値
     */
    public static int kslClose(final int kslHandle)
    {
        // Callers in this class ignore the returned code, so a failed close does not turn into an
        // exception.
        final int closeResult = KSLnative.KSLClose(kslHandle);
        KLog.d(TAG, "KSLClose result:" + closeResult);
        return closeResult;
    }

    /**
     * ファイルのインスタンス生成チェック<BR>
     *
     * @return 2 パーミッションなし、それ以外はKSLライブラリのオープン結果
     *
     */
    private int checkKSLFile()
    {

        // Below API 30, READ_PHONE_STATE must be granted before any native call. Without it, this
        // check returns 2, which is none of the KSL codes defined above, so callers simply see a
        // non-zero failure.
        if (30 > Build.VERSION.SDK_INT)
        {
            try
            {
                SelfPermissionChecker.apiCheck(this.context, Manifest.permission.READ_PHONE_STATE);
            }
            catch (final RuntimePermissionException e2)
            {
                return 2;
            }
        }

        // The handle is closed whatever the open returned; on a failed open, kslHandle[0] still
        // holds its initial 0 unless the native call set it.
        KSLnative.KSLInit(this.context);
        final int[] kslHandle = new int[1];
        final int result = defaultKSLOpenFile(1, kslHandle);
        kslClose(kslHandle[0]);
        return result;
    }

    /**
     * ファイルのインスタンス生成チェック<BR>
     *
     * @return true ファイルの生成可否OK<BR>
     * @return false ファイル生成不可<BR>
     */
    public boolean checkKslFileAvailable()
    {
        // A missing file counts as available, because a later open with flag 2 can create it. The
        // only false result comes from an existing file that fails the check-only open, and a
        // missing permission (result 2) is one such case.
        final File fullchk = new File(this.filePath); // KSLファイルの存在をチェック

        if (!fullchk.exists())
        {
            // ファイルが存在しない場合
            return true;
        }
        final int result = checkKSLFile();
        KLog.d("KSLUtil", "checkKslFileAvailable 処理結果:" + result);
        if (0 != result)
        {
            // ファイルが存在するのにオープンでエラーになる場合、処理を中止
            return false;
        }

        return true;
    }

    /**
     * KSLファイルの読み出しチェック<BR>
     *
     * @return true KSLファイル読み出しOK<BR>
     * @return false KSLファイル読み出しエラー<BR>
     * @throws IOException
     *             KSL処理でエラー
     */
    public boolean checkKslFileRegenerate() throws IOException
    {
        KLog.d(TAG, "KSLファイルチェック処理開始");

        // This initialization runs before the existence check, so it happens even when the method
        // returns true for a missing file.
        KslFile.initialize(this.context);
        // 注意。KSLファイルが存在しない場合は処理なし
        final File fullchk = new File(this.filePath); // KSLファイルの存在をチェック

        KLog.d(TAG, "KSLファイルの存在を確認　ファイルパス:" + this.filePath);

        if (!fullchk.exists())
        {
            // ファイルが存在しない場合
            KLog.d(TAG, "KSLファイルが存在しない");
            return true;
        }
        else
        {
            // KSLファイルをオープン
            final int[] kslHandle = new int[1];
            KLog.d(TAG, "KSLファイルオープン確認");
            // A successful check-only open means the content can be kept. Any other result deletes
            // the file and creates an empty one with flag 2. The return of false then tells the
            // caller that the stored data is gone; an IOException means the file could not be
            // recreated either.
            if (KSL_OK == defaultKSLOpenFile(1, kslHandle))
            {
                // OPEN成功
                kslClose(kslHandle[0]);
                KLog.d(TAG, "KSLファイルオープンOK");
                return true;
            }
            else
            {
                KLog.d(TAG, "KSLファイル削除");
                deleteFile(this.filePath);
                KLog.d(TAG, "KSLファイルを再生成");
                // OPENでファイルを作成
                if(KSL_OK != defaultKSLOpenFile(2, kslHandle))
                {
                    KLog.d(TAG, "KSLファイルを再生成失敗");
                    // 失敗した場合
                    throw new IOException();
                }
                kslClose(kslHandle[0]);
                KLog.d(TAG, "KSLファイルを再生成成功");
                return false;
            }
        }
    }

    /**
     * KSLファイルの書き出し<BR>
     *
     * @param dataBuffer
     *            書き出すデータ
     * @throws IOException
     * @throws OutOfMemoryError
     */
    public void write(final byte dataBuffer[]) throws IOException, OutOfMemoryError, InsufficientStorageException
    {
        // The same permission gate as read, but failing it is reported as an IOException.
        if (30 > Build.VERSION.SDK_INT)
        {
            try
            {
                SelfPermissionChecker.apiCheck(this.context, Manifest.permission.READ_PHONE_STATE);
            }
            catch (final RuntimePermissionException e2)
            {
                throw new IOException();
            }
        }

        KSLnative.KSLInit(this.context);
        int[] kslHandle = new int[1];
        int[] writeLength = new int[1];

        // Unlike writeAll, the file is not moved aside or backed up before this open, so a failed
        // write has nothing to restore. The native write reports its length into writeLength,
        // which is not checked.
        final int openResult = defaultKSLOpenFile(2, kslHandle);
        if (KSL_OK == openResult)
        {
            // オープンが成功した場合

            try
            {
                int writeResult = KSLnative.KSLWrite(kslHandle[0], dataBuffer, writeLength);
                if (KSL_OK != writeResult)
                {
                    // 書き込み失敗
                    if (KSL_ERR_NO_MEMORY == writeResult)
                    {
                        throw new OutOfMemoryError();
                    }
                    else if (KSL_ERR_NO_SPACE == writeResult)
                    {
                        throw new InsufficientStorageException();
                    }
                    else
                    {
                        throw new IOException();
                    }
                }
            }
            finally
            {
                // The close runs on success and on each thrown error, so the handle is never left
                // open by this method.
                kslClose(kslHandle[0]);
            }
        }
        else
        {
            // オープン失敗
            if (KSL_ERR_NO_MEMORY == openResult)
            {
                throw new OutOfMemoryError();
            }
            else if (KSL_ERR_NO_SPACE == openResult)
            {
                throw new InsufficientStorageException();
            }
            throw new IOException();
        }
    }

    /**
     * 全書き替えKSLファイル書き出し<BR>
     *
     * @param dataBuffer
     *            書き出すデータ
     * @throws IOException
     * @throws InsufficientStorageException
     * @throws OutOfMemoryError
     */
    private void writeAll(final byte dataBuffer[]) throws IOException, InsufficientStorageException,
            OutOfMemoryError
    {
        // The permission check comes before the file is moved aside, so failing it leaves the
        // existing file untouched.
        if (30 > Build.VERSION.SDK_INT)
        {
            try
            {
                SelfPermissionChecker.apiCheck(this.context, Manifest.permission.READ_PHONE_STATE);
            }
            catch (final RuntimePermissionException e2)
            {
                throw new IOException();
            }
        }

        KSLnative.KSLInit(this.context);
        final File file = new File(this.filePath);
        // The file is moved aside before the open with flag 2, so the new content replaces the old
        // completely. If the open or the write then fails, the old content is moved back.
        final File backup = new File(this.filePath + ".bak");
        // A leftover ".bak" is removed first so the rename has a free target. If the rename still
        // fails, the file is deleted and no backup exists, so a later failure cannot restore the
        // old content.
        backup.delete();
        if (!file.renameTo(backup))
        {
            file.delete();
        }
        int[] kslHandle = new int[1];
        int[] dataLength = new int[1];
        // This becomes true only after KSLWrite returns KSL_OK. Every exception path leaves it
        // false, so the finally block restores the backup.
        boolean written = false;

        final int openResult = defaultKSLOpenFile(2, kslHandle);
        if (KSL_OK == openResult)
        {
            // オープンが成功した場合
            try
            {
                final int writeResult = KSLnative.KSLWrite(kslHandle[0], dataBuffer, dataLength);
                if (KSL_OK != writeResult)
                {
                    // 書き込み失敗
                    if (KSL_ERR_NO_MEMORY == writeResult)
                    {
                        throw new OutOfMemoryError();
                    }
                    else if (KSL_ERR_NO_SPACE == writeResult)
                    {
                        throw new InsufficientStorageException();
                    }
                    else
                    {
                        throw new IOException();
                    }
                }
                written = true;
            }
            finally
            {
                // The handle is closed before restoreOrDiscard touches the files, so the native
                // side is done with the file before it is replaced or the backup is dropped.
                kslClose(kslHandle[0]);
                restoreOrDiscard(file, backup, written);
            }
        }
        else
        {
            // The backup is restored before the exception is thrown, so a failed open leaves the
            // previous content in place.
            restoreOrDiscard(file, backup, false);
            // オープン失敗
            if (KSL_ERR_NO_MEMORY == openResult)
            {
                throw new OutOfMemoryError();
            }
            else if (KSL_ERR_NO_SPACE == openResult)
            {
                throw new InsufficientStorageException();
            }
            throw new IOException();
        }
    }

    /**
     * After a successful write, the backup is dropped. After a failed one, the partial file is
     * replaced by the backup when a backup exists. When no backup exists, nothing is changed.
     */
    public static void restoreOrDiscard(final File file, final File backup, final boolean written)
    {
        if (written)
        {
            backup.delete();
        }
        else if (backup.exists())
        {
            file.delete();
            backup.renameTo(file);
        }
    }

    /**
     * 指定したKey-ValueからKSLファイル書き出し<BR>
     *
     * @param key
     *            キー名<BR>
     * @param value
     *            値<BR>
     * @param strFormat
     *            ファイルに書き出す形式<BR>
     * @param strRe
     *            KSLの値指定正規表現<BR>
     * @throws OutOfMemoryError
     * @throws InsufficientStorageException
     * @throws IOException
     * @throws NullPointerException
     */
    public void writeToKsfHashMap(final String key, final String value, final String strFormat, final String strRe)
            throws OutOfMemoryError, InsufficientStorageException, IOException, NullPointerException
    {
        byte dataBuffer[] = null;

        try
        {
            // FileNotFoundException is a subclass of IOException, so readAgain tries a missing
            // file three times before this catch swallows it. read never returns null, so
            // dataBuffer stays null only in that case. Other errors propagate.
            dataBuffer = readAgain();
        }
        catch (final FileNotFoundException e)
        {
        }

        if (dataBuffer == null)
        {
            // For a missing file, the text is just the new pair; for example, key "KEY_A", value
            // "1" and the default format give "KEY_A=1\t".
            writeAll(String.format(strFormat, key, value).getBytes());
        }
        else
        {
            // The bytes are decoded with the platform default charset, the same one getBytes uses
            // when the text is written back.
            final String readStr = new String(dataBuffer);
            // 一旦読み出して、同じかチェックしてみる
            final String beforeValue = matcherToKsfHashMap(key, readStr, strRe);

            // beforeValue is null when the key is not found. When the stored value already equals
            // the new one, nothing is written. A null value makes this line throw
            // NullPointerException, which the method declares.
            if (!value.equals(beforeValue))
            {
                // 読み出した値と書き込もうとしている値が違う場合、書き出す

                final Pattern p = Pattern.compile(KSL_HASHMAP_RE_GET_ALL_DATA);
                final Matcher m = p.matcher(readStr);

                StringBuffer sb = new StringBuffer();
                StringBuffer replace = new StringBuffer();

                // Each entry is split on '='. An entry is dropped only when the key was found
                // before and one of its pieces equals the key; the trailing tab keeps the value
                // piece, such as "1\t", from matching. The new pair is always appended at the end.
                // For example, "KEY_A=1\tKEY_B=2\t" with KEY_A set to 3 becomes
                // "KEY_B=2\tKEY_A=3\t".
                while (m.find())
                {
                    final String group = m.group();
                    // null の場合
                    if (beforeValue == null)
                    {
                        // 全部残す
                        replace.append(group);
                    }
                    else
                    {
                        // 一部書き換える
                        final String[] findValue = group.split("=");

                        boolean flg = false;
                        for (final String str : findValue)
                        {
                            if (key.equals(str))
                            {
                                // 指定したkeyがあった場合、書き換えフラグをONに
                                flg = true;
                            }
                        }
                        if (!flg)
                        {
                            // 指定したkey以外のものをバッファに突っ込む
                            replace.append(group);
                        }
                    }
                }

                // 残りを入れる
                sb.append(replace).append(String.format(strFormat, key, value));
                writeAll(sb.toString().getBytes());
            }
        }
    }
    /**
     * 指定したKey-ValueからKSLファイル書き出し<BR>

     * @param key
     * @param value
     * @throws OutOfMemoryError
     * @throws InsufficientStorageException
     * @throws IOException
     * @throws NullPointerException
     */
    public void writeToKsfHashMapSimple(final String key, final String value) throws OutOfMemoryError, InsufficientStorageException, IOException, NullPointerException
    {
        // While startup setting is active, writes to the startup keys are dropped completely; this
        // method does not update DataManager either.
        KLog.beginProcess("KSL書き出し", "KEY:" + key);
        if(DataManager.getInstance().isStartupSetting() && isStartupUpdateKey(key))
        {
            KLog.d("KSLUtil", "KSL書き込みスキップ ");
            KLog.endProcess("KSL書き出し", null);
            return;
        }
        // The default format and regex go together: entries are written with a trailing tab, which
        // the default regex requires in order to find them again.
        writeToKsfHashMap(key, value, KSL_HASHMAP_WRITE_FORMAT_DEFAULT, KSL_HASHMAP_RE_FORMAT_DEFAULT);
        KLog.endProcess("KSL書き出し", null);
    }

    /**
     * IOExceptionでも再度読み出す<BR>
     *
     * @return 読み出し結果<BR>
     * @throws IOException
     *             KSL処理でエラー
     * @throws FileNotFoundException
     * @throws OutOfMemoryError
     * @throws InsufficientStorageException
     */
    public byte[] readAgain() throws IOException, FileNotFoundException, OutOfMemoryError,
            InsufficientStorageException
    {
        // Up to READ_AGAIN_COUNT (3) attempts, with no delay between them. Trace: the first
        // IOException at index 1 retries, the second at index 2 retries, and the third at index 3
        // fails "3 < 3" and is rethrown. Errors other than IOException, such as OutOfMemoryError,
        // pass straight through.
        byte resultBuffer[] = null;
        int index = 1;
        while (true)
        {
            try
            {
                resultBuffer = read();
                break;
            }
            catch (final IOException e)
            {
                if (!(index < READ_AGAIN_COUNT))
                {
                    throw e;
                }
            }
            index++;
        }
        return resultBuffer;
    }

    /**
     * KSLファイル読み出し<BR>
     *
     * @return 読み出し結果<BR>
     * @throws IOException
     *             KSL処理でエラー
     * @throws FileNotFoundException
     * @throws OutOfMemoryError
     * @throws InsufficientStorageException
     */
    public byte[] read() throws IOException, FileNotFoundException, OutOfMemoryError, InsufficientStorageException
    {
        // Same permission gate as write; failing it is reported as an IOException, so readAgain
        // retries it.
        if (30 > Build.VERSION.SDK_INT)
        {
            try
            {
                SelfPermissionChecker.apiCheck(this.context, Manifest.permission.READ_PHONE_STATE);
            }
            catch (final RuntimePermissionException e2)
            {
                throw new IOException();
            }
        }

        KSLnative.KSLInit(this.context);
        int[] kslHandle = new int[1];
        int[] readLength = new int[1];

        final File file = new File(this.filePath);
        // A missing file throws FileNotFoundException here, before any native open. The stream is
        // used only to size the buffer and is closed right away.
        final FileInputStream fin = new FileInputStream(file);

        final int length = fin.available();

        fin.close();

        // The returned array always has this length, taken from available() on the raw file.
        // readLength, which the native read fills in, is not used to trim it.
        byte readBuffer[] = new byte[length];

        // Reading also opens with flag 2, the same flag used for writing and for creating the
        // file.
        final int openResult = defaultKSLOpenFile(2, kslHandle);

        KLog.d("KSLUtil", "KSL OpenFile result is :" + openResult);
        if (KSL_OK == openResult)
        {
            // オープンが成功した場合
            final int readResult = KSLnative.KSLRead(kslHandle[0], readBuffer, readLength);
            try
            {
                // The result is checked inside the try, so the handle is closed on every error
                // path as well as on success.
                if (KSL_OK != readResult)
                {
                    // 失敗
                    if (KSL_ERR_NO_MEMORY == readResult)
                    {
                        throw new OutOfMemoryError();
                    }
                    else if (KSL_ERR_NO_SPACE == readResult)
                    {
                        throw new InsufficientStorageException();
                    }
                    throw new IOException();
                }
            }
            finally
            {
                kslClose(kslHandle[0]);
            }
        }
        else
        {
            // オープン失敗
            if (KSL_ERR_NO_MEMORY == openResult)
            {
                throw new OutOfMemoryError();
            }
            else if (KSL_ERR_NO_SPACE == openResult)
            {
                throw new InsufficientStorageException();
            }
            throw new IOException();
        }

        return readBuffer;
    }

    /**
     * KSLファイル読み出し<BR>
     *
     * @return 読み出し結果<BR>
     * @throws IOException
     *             KSL処理でエラー
     * @throws FileNotFoundException
     * @throws OutOfMemoryError
     * @throws InsufficientStorageException
     */
    public String readToKsfHashMap(String key, String strRe) throws IOException, FileNotFoundException,
            OutOfMemoryError, InsufficientStorageException
    {
        // Unlike writeToKsfHashMap, a missing file is not caught here; the FileNotFoundException
        // reaches the caller. A key that is not found gives null.
        byte readBuffer[] = readAgain();
        String readStr = new String(readBuffer);
        return matcherToKsfHashMap(key, readStr, strRe);
    }
    /**
     * KSLファイル読み出し
     *
     * @param key
     * @throws IOException
     *             KSL処理でエラー
     * @throws FileNotFoundException
     * @throws OutOfMemoryError
     * @throws InsufficientStorageException
     */
    public String readToKsfHashMapSimple(String key) throws FileNotFoundException,
        OutOfMemoryError, InsufficientStorageException, IOException
    {
        KLog.beginProcess("KSL読み込み", key);
        // During startup setting, a startup key is answered from DataManager memory and the file
        // is not opened at all.
        if(DataManager.getInstance().isStartupSetting() && isStartupUpdateKey(key))
        {
            String value = getStartupParameter(key);
            KLog.d("KSLUtil", "KSLファイル -> メモリに読み込み対象を変更 ");
            KLog.endProcess("KSL読み込み", "KEY:" + key);
            return value;
        }
        // The default regex needs a non-empty value followed by a tab, so an entry with an empty
        // value or no trailing tab reads as null.
        String value = readToKsfHashMap(key, KSL_HASHMAP_RE_FORMAT_DEFAULT);
        KLog.endProcess("KSL読み込み", null);
        return value;
    }

    /**
     * ファイル読み出し結果を正規表現で置換<BR>
     *
     * @param key キー名<BR>
     * @param readStr ファイルの文字列<BR>
     * @param strRe 正規表現<BR>
     * @return 置換結果、該当なしの場合はnull<BR>
     */
    private String matcherToKsfHashMap(String key, String readStr, String strRe)
    {
        String result = null;
        // The key is inserted into the pattern without quoting, so any regex characters in it act
        // as syntax; a '.' in a key matches any character. Only the first match is used.
        final Pattern p = Pattern.compile(String.format(strRe, key));
        final Matcher m = p.matcher(readStr);
        StringBuffer sb = new StringBuffer();

        if (m.find())
        {
            // The limit of 2 keeps a value that contains '=' in one piece. Pieces equal to the key
            // are skipped and tabs are removed. For example, "KEY_A=x=y\t" gives "x=y". With the
            // EOF pattern the match runs to the end of the text, and every tab inside it is
            // stripped.
            final String[] findValue = m.group(0).split("=", 2);
            // 2つに分かれたものの中身を一個ずつチェック
            for (final String str : findValue)
            {
                if (!key.equals(str))
                {
                    // 指定したキーの「○○=」が削除される。
                    sb.append(str.replaceAll("\\t", ""));
                }
            }

            result = sb.toString();
        }
        return result;
    }

    /**
     * 指定したファイル削除<BR>
     *
     * @param file
     *            削除ファイルパス
     */
    public void deleteFile(final String file)
    {

        // The boolean result of delete is ignored, so a missing file or a failed delete passes
        // silently.
        new File(file).delete();
    }

    /**
     * デフォルトのファイル削除<BR>
     */
    public void deleteDefaultFile()
    {
        // Uses the default path built from the package name, even after setFilePath has pointed
        // the instance elsewhere.
        deleteFile(String.format(KSL_FILE_PATH_FORMAT_DEFAULT, this.context.getPackageName()));
    }

    /**
     * ライセンス認証用ファイル削除<BR>
     */
    public void deleteLicenseAuthFile()
    {
        deleteFile(String.format(KSL_FILE_PATH_FORMAT_LICENSE_AUTH, this.context.getPackageName()));
    }

    /**
     * 指定したKey-Valueをファイルから削除<BR>
     *
     * @param key
     *            キー名<BR>
     * @throws InsufficientStorageException
     * @throws IOException
     * @throws OutOfMemoryError
     * @throws FileNotFoundException
     */
    public void delete(final String key) throws FileNotFoundException, OutOfMemoryError, InsufficientStorageException,
            IOException
    {
        KLog.beginProcess("KSLデータ削除", key);
        // While startup setting is active, deleting a startup key leaves the file unchanged.
        if(DataManager.getInstance().isStartupSetting() && isStartupUpdateKey(key))
        {
            KLog.d("KSLUtil", "KSLデータ削除スキップ ");
            KLog.endProcess("KSLデータ削除", key);
            return;
        }
        // A missing file is not caught here; after three attempts, the FileNotFoundException
        // reaches the caller.
        final byte dataBuffer[] = readAgain();
        final String readStr = new String(dataBuffer);
        final Pattern p = Pattern.compile(KSL_HASHMAP_RE_GET_ALL_DATA);
        final Matcher m = p.matcher(readStr);

        // 結果を入れていく
        StringBuffer sb = new StringBuffer();

        boolean flg;
        // KEY...=値\t の形式のものを全部取ってくる。これで取ってきた文字列はkey=valueとセットになっている。
        while (m.find())
        {
            // keyが一致するかチェックするためのフラグ
            flg = false;
            final String group = m.group();
            // key=値\tが出てくるので「=」で分ける。
            final String[] findValue = group.split("=");

            for (final String str : findValue)
            {
                if (key.equals(str))
                {
                    // 指定したkeyだった場合
                    flg = true;
                    break;
                }
            }
            if (!flg)
            {
                // 指定したkey以外のものをバッファに突っ込む
                sb.append(group);
            }
        }

        // When no entries remain, the file is rewritten with zero bytes instead of being deleted,
        // so it still exists afterwards.
        if (TextUtils.isEmpty(sb.toString()))
        {
            writeAll(new byte[0]);
            return;
        }
        // 指定したキーを除いて全て書き直す
        writeAll(sb.toString().getBytes());
        KLog.endProcess("KSLデータ削除", key);
    }

    /**
     * KSLファイルの初期化処理<BR>
     *
     * @param context
     *            コンテキスト<BR>
     */
    public static void resetKSL(final Context context)
    {
        KLog.beginProcess("KSLファイルの初期化", null);
        // Runs only until SaveData records success; after that, every call returns at once.
        if(SaveData.isInitializedKsl(context))
        {
            KLog.endProcess("KSLファイルの初期化", "SKIP");
            return;
        }

        final MarketAuthDao marketAuthDao = new MarketAuthDao();
        marketAuthDao.initDatabase(context);
        boolean flg = false;
        try
        {
            // A FileNotFoundException counts as success, as the catch below shows. Other errors
            // are only printed and leave flg false, so the SaveData flag stays unset and the next
            // call tries again.
            marketAuthDao.deleteMarketAuth();
            DataManager dm = DataManager.getInstance();
            dm.setMarketAuth(null);
            flg = true;
        }
        catch (final FileNotFoundException e)
        {
            flg = true;
        }
        catch (final OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        catch (final InsufficientStorageException e)
        {
            e.printStackTrace();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }

        if(!flg)
        {
            return;
        }
        
        SaveData.setInitializedKsl(context);
        KLog.endProcess("KSLファイルの初期化", null);
    }

    private boolean isStartupUpdateKey(String key)
    {
        // Returns true when the key equals any of nine fixed keys; once ret is true, it stays true
        // for the remaining lines. This list must match the keys handled in getStartupParameter,
        // or a startup read of a listed key returns null. A null key throws NullPointerException.
        boolean ret = false;
        ret = key.equals(KEY_SYSTEM_AU_ONE_ID) ? true : ret;
        ret = key.equals(KEY_ALIAS_AU_ONE_ID) ? true : ret;
        ret = key.equals(KEY_MARKET_AUTH) ? true : ret;
        ret = key.equals(KEY_MARKET_AUTH_UPDATE_INTERVAL) ? true : ret;
        ret = key.equals(KEY_CP_KEY) ? true : ret;
        ret = key.equals(KEY_CP_SECRET) ? true : ret;
        ret = key.equals(KEY_LAST_AUONE_TOKEN_) ? true : ret;
        ret = key.equals(KEY_PASSDAY_START) ? true : ret;
        ret = key.equals(KEY_PASSDAY_END) ? true : ret;

        return ret;
    }

    private String getStartupParameter(String key)
    {
        // Each line overwrites getValue only when its key matches. The keys are distinct, so at
        // most one getter result is returned, and an unlisted key gives null. Every DataManager
        // getter is named here, but only the one whose key matches is called.
        String getValue = null;
        getValue = key.equals(KEY_SYSTEM_AU_ONE_ID) ? DataManager.getInstance().getAuOneId() : getValue;
        getValue = key.equals(KEY_ALIAS_AU_ONE_ID) ? DataManager.getInstance().getAliasAuoneId() : getValue;
        getValue = key.equals(KEY_MARKET_AUTH) ? DataManager.getInstance().getMarketAuth() : getValue;
        getValue = key.equals(KEY_MARKET_AUTH_UPDATE_INTERVAL) ? DataManager.getInstance().getMarketAuthUpdateInterval() : getValue;
        getValue = key.equals(KEY_CP_KEY) ? DataManager.getInstance().getCpKey() : getValue;
        getValue = key.equals(KEY_CP_SECRET) ? DataManager.getInstance().getCpSecret() : getValue;
        getValue = key.equals(KEY_LAST_AUONE_TOKEN_) ? DataManager.getInstance().getLastAuOneToken() : getValue;
        getValue = key.equals(KEY_PASSDAY_START) ? DataManager.getInstance().getPassdayStart() : getValue;
        getValue = key.equals(KEY_PASSDAY_END) ? DataManager.getInstance().getPassdayEnd() : getValue;
        return getValue;
    }
}
