/*
 * Static helpers for the app's file work, with no instance state, only constants. SaveData is
 * serialized to and from private app storage. Text is appended to log files. Line-based cache
 * files are written and read back, either a plain list of ids or "id,signature" pairs. Files are
 * deleted and copied, and old or unneeded apk files are cleaned out. A debug dump prints the
 * package directory, preferences, databases and ksf files to the log. The cleanup pair works
 * together: getInstallingApkFiles builds the "<id>.apk" names that cleanCacheApk must leave in
 * place.
 */
package com.lanretix.market.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lanretix.market.App;
import com.lanretix.market.R;
import com.lanretix.market.data.KslFile;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ファイルI/O共通クラス.
 */
public class KFileUtil {

    /** ログタグ */
    static private final String TAG = "KFileUtil";
    /**
     * Tag shared by every dump-to-logcat method below, so the whole package dump can be filtered
     * as one stream.
     */
    private static final String LOG_TAG = "ファイルダンプ";

    // 変数
    /** ログ出力先 */ 
    final static private String DUMP_LOG = "/sdcard/market/dump.log";
    /** プリファレンス保持先 */
    private static final String PREF_DIR = "/data/data/com.lanretix.market/shared_prefs";
    /** パッケージ保持先 */
    private static final String PKG_DIR = "/data/data/com.lanretix.market/";
    /** ファイルエンコード*/
    private static final String FILE_ENC = "UTF-8";

    /** ログ出力禁止拡張子リスト */
    private static final List<String> OUT_LOG_EXCLUDED_EXTENTION_LIST =
        Arrays.asList("apk", "ksf");
    /** APKIDのインデックス */
    private static final int APPLICATION_ID_NUM = 0;
    /** 署名のインデックス */
    private static final int SIGNATURE_NUM = 1;
    /** ログ出力禁止ディレクトリリスト */
    private static final List<String> OUT_LOG_EXCLUDED_LIST = Arrays.asList(
        "/data/data/com.lanretix.market/lib",
        "/data/data/com.lanretix.market/shared_prefs",
        "/data/data/com.lanretix.market/databases",
        "/data/data/com.lanretix.market/cache");

    /** ksf拡張子 */
    private static final String EXTENTION_KSL = "ksf";
    /** カンマ */
    private static final String COMMA = ",";

    /**
     * ファイルに SaveDataインスタンスを保存する
     * @param context 実行するアクティビティ
     */
    public static void writeSaveData(Context context) throws AppException {
        KLog.funcIn(TAG, "writeSaveData");
        // Uses the SaveData singleton and a file name taken from a string resource. readSaveData
        // must be given that same resource name to find the file again.
        writeSaveData(context, SaveData.getInstance(), context.getString(R.string.filename_savedata));
        KLog.funcOut(TAG, "writeSaveData");
    }

    /**
     * ファイルに SaveDataインスタンスを保存する
     * @param context 実行するアクティビティ
     * @param saveData 保存するデータ
     * @param sharedPreferenceName ファイル名
     */
    public static void writeSaveData(Context context, SaveData saveData, String sharedPreferenceName) throws AppException {
        // Any exception is caught below and not rethrown, so a failed write returns normally and
        // callers get no sign of it.
        KLog.funcIn(TAG,"writeSaveData", "SaveData", saveData, "String",sharedPreferenceName);
        ObjectOutputStream os = null;
        FileOutputStream fos = null;

        try {
            // MODE_PRIVATE creates the file in the app's files directory, or truncates an existing
            // one, and keeps it readable only by this app.
            fos = context.openFileOutput(sharedPreferenceName, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            // Java serialization writes the whole object graph, so SaveData and everything it
            // references must be Serializable or this throws and nothing usable is stored.
            os.writeObject(saveData);
            // Closing the ObjectOutputStream flushes its buffer and also closes the wrapped
            // FileOutputStream. On the success path no separate fos close is needed.
            os.close();


        } catch (Exception e) {
            try{
                if (os != null) {
                    os.close();
                }
            }catch (Exception e2) {
            }
            try{
                if (fos != null) {
                    fos.close();
                }
            }catch (Exception e2) {
            }
        }
        KLog.funcOut(TAG,"writeSaveData");
    }

    /**
     * ファイルから SaveData を取得する
     * @param context 実行するアクティビティ
     * @param sharedPreferenceName 使用するファイル名
     * @return SaveData 取得したセーブデータ（のコピー）
     *         取得失敗時はnullを返す
     */
    public static SaveData readSaveData(Context context, String sharedPreferenceName) throws AppException {
        KLog.funcIn(TAG,"readSaveData", "String",sharedPreferenceName);
        ObjectInputStream in = null;
        FileInputStream fis = null;
        SaveData result = null;

        try {
            // When the file does not exist, openFileInput throws FileNotFoundException, which the
            // catch below swallows, so result stays null.
            fis = context.openFileInput(sharedPreferenceName);
            if(fis == null){
                return null;
            }

            in = new ObjectInputStream(fis);
            // The cast fails with ClassCastException if the file holds some other serialized
            // class. That is caught too, so every failure of any kind ends in a null return.
            result = (SaveData) in.readObject();
            in.close();

        }catch (Exception e) {
            try{
                if (in != null) {
                    in.close();
                }
            }catch (Exception e2) {
            }
            try{
                if (fis != null) {
                    fis.close();
                }
            }catch (Exception e2) {
            }
        }
        KLog.funcOut(TAG,"readSaveData");
        // Returns null when the read failed at any step, and otherwise a freshly deserialized
        // object, not the live singleton.
        return result;
    }

    /**
     * ログファイルに出力します．<br>
     * 
     * ファイルは新規作成したが，その後の書き込みでIOExceptionが発生した場合，
     * ファイルは中途半端なやつが残ることになると思うのですが，
     * あとで対応しましょうか…
     * @param context コンテキスト
     * @param filePath 経路
     * @param dump ログ内容
     */
    public static void dumpAppLog(Context context, String filePath, String dump) {
        // Unlike dumpHttpData, no parent directories are created here. If the directory is
        // missing, createNewFile throws and the log text is dropped silently.
        File log = new File(filePath);
        if (!log.exists()) {
            try {
                log.createNewFile();
            } catch (IOException e) {
                return;
            }
        }
        
        BufferedWriter bw = null;

        try {
            // FileOutputStream in append mode keeps earlier entries. No charset is given, so the
            // platform default encoding is used. The buffer is 24 KB.
            bw = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(filePath, true)), 24 * 1024);
            bw.write(dump);
        } catch (IOException e) {
            return;
        } finally {
            // flush and close run in finally even after a failed write, so whatever was buffered
            // still reaches the file. A close failure is only logged.
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (Exception e) {
                    KLog.i("KFileUtil", "NO ALERT ERROR when close stream.");
                }
            }
        }
    }

    /**
     * ログファイルに出力します．<br>
     * 
     * ファイルに出力します．<br>
     * 必要であればディレクトリを作成します．<br>
     * 作成したディレクトリをワールドリード可能にはしません．<bR>
     * 作成したファイルをワールドリード可能にはしません．<bR>
     * 
     * @param context コンテキスト
     * @param filePath 経路
     * @param dump ログ内容
     */
    public static void dumpHttpData(Context context, String filePath, String dump) {
        try { 

            File file = null;

            // The mount check applies only to paths that literally start with "/sdcard/". Other
            // external paths are written without checking storage state.
            if (filePath.startsWith("/sdcard/")) {
                // SDカードがマウントされていない場合は出力しない
                String state = Environment.getExternalStorageState();
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    return;
                }
            }
            
            file = new File(filePath);

            // A path with no parent makes getParent return null. new File(null) then throws, and
            // the Throwable catch turns that into a silent return.
            File parent = new File(file.getParent());

            if (!parent.exists()) {
                // Missing directories are created with mkdirs. If that fails, nothing is written.
                if (!parent.mkdirs()) {
                    return;
                }
            }

            // The file is created before it is opened for append, so the first write and later
            // writes take the same path.
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch( Throwable t ){
            // ユーザログではなく通常ログとして出力する
            KLog.i(TAG, "NO ALERT ERROR when create files.");
            return ;
        }

        BufferedWriter bw = null;

        try {
            // Appends in the platform default encoding through a 24 KB buffer, the same as
            // dumpAppLog.
            bw = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(filePath, true)), 24 * 1024);
            bw.write(dump);
        } catch (IOException e) {
            KLog.i(TAG, "NO ALERT ERROR when output stream.");
            return ;
        } finally {
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (Exception e) {
                    KLog.i(TAG, "NO ALERT ERROR when close stream.");
                }
            }
        }
    }

    /**
     * 指定した端末内のキャッシュデータを1行ずつ読み込みします。
     * ファイルが存在しない場合や読み込みに失敗した場合はnullを返します。<br>
     * 
     * @param context
     *            コンテキスト
     * @param filePath
     *            経路
     * @return 読み込んだデータ
     * 
     */
    public static List<String> loadCachedMyApplications(Context context, String filePath) {
        // The path is resolved inside the app's private files directory, so it should be relative.
        // An absolute path would still be joined under that directory.
        File file = new File(context.getFilesDir(), filePath);

        // A missing file returns null, while an existing empty file returns an empty list, so
        // callers can tell "never cached" from "cached nothing".
        if (!file.exists()) {
            return null;
        }

        List<String> list = new ArrayList<String>();
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);

            while (br.ready()) {
                String data = br.readLine();
                // Blank lines are skipped, which matches the save side dropping null and empty
                // entries.
                if (data != null && data.length() > 0) {
                    list.add(data);
                }
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
            }
        }
        return list;
    }

    /**
     * 指定した経路を使って端末にキャッシュデータを保存します。
     * 
     * @param context
     *            コンテキスト
     * @param filePath
     *            経路
     * @param list
     *            APKID
     */
    public static void saveCachedMyApplications(Context context, String filePath, List<String> list) {
        // Resolved under the app's files directory, the same way as the loader, so the two meet on
        // the same file for the same filePath.
        File file = new File(context.getFilesDir(), filePath);

        // 念の為 ファイルが既に存在していた場合は 作り直し
        if (file.exists()) {
            // The old file is deleted first, so the cache never mixes old lines with new ones.
            file.delete();
        }
        FileWriter mFw = null;
        BufferedWriter mBw = null;
        try {
            // If createNewFile returns false, the method returns without writing and leaves no
            // file.
            if (!file.createNewFile()) {
                return;
            }
            mFw = new FileWriter(file);
            mBw = new BufferedWriter(mFw);

            // Null and empty entries are left out, so each written line is exactly one non-empty
            // id.
            for (String data : list) {
                if (data != null && data.length() > 0) {
                    mBw.write(data);
                    mBw.newLine();
                }
            }
            mBw.flush();
        } catch (FileNotFoundException e) {
            // On a failed write the partial file is removed. The loader then sees a missing file
            // and returns null rather than a truncated list.
            file.delete();
        } catch (IOException e) {
            file.delete();
        } finally {
            try {
                if (mBw != null) {
                    mBw.close();
                }
            } catch (IOException e) {
            }
            try {
                if (mFw != null) {
                    mFw.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 指定した端末内のキャッシュデータ（APKIDと署名）を読み込みします。
     * ファイルが存在しない場合や読み込みに失敗した場合はnullを返します。<br>
     * 
     * @param context
     *            コンテキスト
     * @param filePath
     *            経路
     * @return APKIDと署名のマップ
     * 
     */
    public static Map<String, String> loadCachedMyApplicationsMap(Context context,
            String filePath) {
        // Reads the file written by saveCachedMyApplicationsMap, one "id,signature" pair per line,
        // from the app's files directory.
        File file = new File(context.getFilesDir(), filePath);

        if (!file.exists()) {
            return null;
        }

        Map<String, String> map = new HashMap<String, String>();
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);

            while (br.ready()) {
                final String data = br.readLine();
                if (data != null && data.length() > 0) {
                    // String.split drops trailing empty strings. So "com.a,XYZ" gives
                    // ["com.a","XYZ"], while "com.b," gives just ["com.b"] and takes the else
                    // branch with a null value. A line such as "a,b,c" keeps only "b" as the
                    // value.
                    String[] str = data.split(COMMA);
                    if (str.length > 1) {
                        // If an id appears on more than one line, the later line's signature
                        // replaces the earlier one in the map.
                        map.put(str[APPLICATION_ID_NUM], str[SIGNATURE_NUM]);
                    } else {
                        map.put(str[APPLICATION_ID_NUM], null);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
            }
        }
        return map;
    }

    /**
     * 指定した経路を使って端末にキャッシュデータ（APKIDと署名）を保存します。
     * 
     * @param context
     *            コンテキスト
     * @param filePath
     *            経路
     * @param appIdAndSigMap
     *            APKIDと署名のマップ
     */
    public static void saveCachedMyApplicationsMap(Context context, String filePath, Map<String, String> appIdAndSigMap) {
        // Same delete-then-recreate pattern as saveCachedMyApplications, so the file holds only
        // this map's entries.
        File file = new File(context.getFilesDir(), filePath);

        // 念の為 ファイルが既に存在していた場合は 作り直し
        if (file.exists()) {
            file.delete();
        }

        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            if (!file.createNewFile()) {
                return;
            }
            fw = new FileWriter(file);
            bw = new BufferedWriter(fw);

            for (Map.Entry<String, String> entry : appIdAndSigMap.entrySet()) {
                if (entry == null) continue;
                // A null signature is written as an empty string. "com.b" becomes "com.b,", and
                // the loader's split turns that back into a null value, so null round-trips.
                String sig = (entry.getValue() == null) ? "" : entry.getValue();
                // Ids and signatures must not contain commas. Otherwise the loader splits the line
                // at the wrong place and pairs the wrong values.
                bw.write(entry.getKey());
                bw.write(COMMA);
                bw.write(sig);
                bw.newLine();
            }
            bw.flush();
        } catch (FileNotFoundException e) {
            // On any write failure the partial file is deleted, so the loader returns null instead
            // of a partial map.
            file.delete();
        } catch (IOException e) {
            file.delete();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 指定したパスのファイルを削除します。
     * ファイルが存在しない場合やセキュリティ例外が発生した場合は、falseを返します。
     * 
     * @param path ファイルパス
     * @return 成否
     */
    static public boolean deleteFile(String path) {

        // Returns true only when the file existed and delete succeeded. A missing file, a failed
        // delete or a SecurityException all give false.
        File file = new File(path);
        boolean result = false;

        if (file.exists()) {
            try {
                result = file.delete();
            } catch (SecurityException e) {
            }
        }
        return result;
    }

    /**
     * ログをSDカードのファイルに出力します <br>
     * @param dump ログ内容
     */
    public static void dumpAppLog(String dump) {
        // Does nothing unless KLog.isLoggable is set. Each entry becomes one line: the time in
        // "yyyyMMdd HH:mm:ss" format, three spaces, the text, and a newline.
        if (KLog.isLoggable) {
            // isLoggable=falseの場合は吐き出さない
            // 出力内容
            Date date = new Date();
            // フォーマッタ
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            // ログファイルのパス
            File storage_log = new File(DUMP_LOG);
            // The fixed external log path is used without a mount check or directory creation. If
            // creation fails, the entry is dropped.
            if (!storage_log.exists()) {
                try {
                    storage_log.createNewFile();
                } catch (IOException e) {
                    return;
                }
            }
            // ライター
            BufferedWriter bw = null;

            try {
                bw = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(DUMP_LOG, true)), 24 * 1024);
                bw.write(sdf.format(date) + "   " + dump + "\n");
            } catch (IOException e) {
                return;
            } finally {
                if (bw != null) {
                    try {
                        bw.flush();
                        bw.close();
                    } catch (Exception e) {
                        Log.e(TAG, "NO ALERT ERROR when close stream.");
                    }
                }
            }
        }
    }

    /**
     * マーケットパッケージ管下のファイルをログ出力します
     * 
     * @param context コンテキスト
     */
    public static void dumpFileToLogCat( final Context context ) {
        // Gated separately from normal logging by KLog.isEnableFileDump.
        if (!KLog.isEnableFileDump) {
            return;
        }
        File root = new File(PKG_DIR);
        KLog.d(LOG_TAG, "マーケットパッケージ配下の検索ログ出力開始");
        // The plain recursive pass skips the shared_prefs directory and any path ending in "ksf".
        // The two passes that follow print those in readable form: preferences as key/value pairs,
        // and ksf files through KslFile.
        recursiveDumpFileToLogCat(root);
        // prefファイル用特殊出力処理
        dumpPrefLogCat(context, new File(PREF_DIR));
        // ksfファイル用特殊処理
        KslFile.initialize(context);
        // KslFile.initialize(context) runs just before this call, so it is in place before
        // KslFile.loadAll reads each ksf file.
        dumpKSLToLogCat(context, new File(PKG_DIR));
        KLog.d(LOG_TAG, "マーケットパッケージ配下の検索ログ出力終了");
    }

    /**
     * マーケットパッケージ配下のファイルを再帰的に検索し<br>
     * ログ出力もします。
     * 
     * @param dir
     *            親ファイル
     */
    public static void recursiveDumpFileToLogCat(File dir){
        // Handles both files and directories. A null from listFiles is taken to mean the path is a
        // plain file, or one that cannot be listed, and its contents are dumped.
        if (dir == null) {
            return;
        }
         // 対象パスがファイルの場合
        File[] files = dir.listFiles();
        if (files == null) {
            // ★取得したファイルのチェックを行う
            int size = OUT_LOG_EXCLUDED_EXTENTION_LIST.size();
            boolean isContain = false;;
            for ( int i = 0; i < size; i++ ) {
                if ( dir.getPath() == null ) {
                    break;
                }
                // The match is a plain suffix on the full path, with no dot. Any path ending in
                // "apk" or "ksf" is excluded, for example "x.apk" or "dataksf".
                if ( dir.getPath().endsWith( OUT_LOG_EXCLUDED_EXTENTION_LIST.get( i ) ) ) {
                    isContain = true;
                    break;
                }
            }

            // ★禁止に該当しない場合のみ出力する
            if ( isContain == false ) {
            	// This branch prints no header line of its own, only the start and end markers
            	// that dumpFileLogcat writes.
            	dumpFileLogcat(dir);
            }
            return;
        }

        // 対象パスがディレクトリの場合、再帰的にファイルの検索処理を行う
        for (File file : files) {
            // ディレクトリの場合
            if (file.isDirectory() == true) {
            	// The paths are compared exactly. java.io.File drops the trailing slash of
            	// PKG_DIR, so a child directory's path comes out as, for example,
            	// ".../com.lanretix.market/lib" and matches the list entry.
            	if (OUT_LOG_EXCLUDED_LIST.contains(file.getPath() ) ) {
            		continue;
            	}
                // 再帰的にファイルの検索処理を行う
                File[] f = file.listFiles();
                // An unreadable subdirectory is skipped, and its siblings at this level are still
                // visited.
                if (f == null) {
                    continue;
                }
                for (File childFile : f) {
                    // Each child is recursed on its own. Nested directories are entered through
                    // the files==null check, and files reached this way go through the extension
                    // check in the top branch.
                    recursiveDumpFileToLogCat(childFile);
                }
            } else {
                // ★取得したファイルのチェックを行う
                boolean isContain = false;
                int size = OUT_LOG_EXCLUDED_EXTENTION_LIST.size();
                for ( int i = 0; i < size; i++ ) {
                    if ( file.getPath() == null ) {
                        break;
                    }
                    if ( file.getPath().endsWith( OUT_LOG_EXCLUDED_EXTENTION_LIST.get( i ) ) ) {
                        isContain = true;
                        break;
                    }
                }
                // ★禁止リストに該当しない場合のみ処理を行う
                if ( isContain == false ) {
                    // Files found directly in the listed directory get this extra path line before
                    // dumpFileLogcat prints its own start marker.
                    KLog.d( LOG_TAG, "【" + file.getPath() + "】" );
                    dumpFileLogcat( file );
                }

            }
        }
    }

    /**
     * ファイル内容のログ出力
     * @param file
     */
    private static void dumpFileLogcat( final File file ){
        // Reads the file as UTF-8 and logs each line as a separate entry, between start and end
        // marker lines that carry the path.
        if ( file == null ) {
            KLog.d( LOG_TAG, "fileがnullです。" );
            return;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream( file ) , FILE_ENC ) );
            KLog.d( LOG_TAG, "【" + file.getPath() + "】開始-----------------------------------");
            String data;
            // readLine strips the line terminators, so binary content shows up split wherever
            // newline bytes happen to fall.
            while((data = reader.readLine()) != null){
                KLog.d( LOG_TAG, data);
            }
            KLog.d( LOG_TAG, "【" + file.getPath() + "】終了-----------------------------------");

        } catch (FileNotFoundException e) {
            // ★ファイルが存在しない場合(通常は発生しないはず)
            KLog.d( LOG_TAG, e.getMessage() );
        } catch (IOException e) {
            // ★ファイル読み込みエラー
            KLog.d( LOG_TAG, "ファイル読み込みエラー =>" + file.getPath());
        } finally {
            if ( reader != null ){
                try {
                    reader.close();
                } catch ( IOException e ){
                }
            }
        }
    }


    /**
     * マーケットパッケージ配下のprefファイルのログ出力をします。
     * 
     * @param context
     *            コンテキスト
     * @param file
     *            親ファイル
     */
    static private void dumpPrefLogCat( final Context context, File file ){
        // Walks the directory tree and prints every preference file it finds through the
        // SharedPreferences API instead of as raw XML.
        if ( file == null ){
            return;
        }
        // 対象のパスがディレクトリの場合
        if ( file.isDirectory() == true ){
            // 配下のファイル一覧を取得する
            File[] files = file.listFiles();
            if ( files == null ) {
                return;
            }
            // 各ファイルに対して更に再帰的に処理を行う
            for ( File childFile : files ){
                dumpPrefLogCat( context, childFile );
            }
            return;
        }

        // 対象ファイルがファイルの場合
        String fileName = file.getName();
        if ( TextUtils.isEmpty( fileName ) ){
            return;
        }
        // 拡張子部分を削除する
        int i = fileName.lastIndexOf( "." );
        if ( i >= 0 ){
            fileName = fileName.substring( 0, i );
        }
        // prefを取得
        SharedPreferences pref =
                context.getSharedPreferences(fileName , Context.MODE_PRIVATE );
        Map<String, ?> map = pref.getAll();
        KLog.d( LOG_TAG, "【" + file.getPath() + "】開始-----------------------------------");
        for ( Map.Entry<String, ?> entry : map.entrySet() ){
            if ( entry == null ) {
                continue;
            }
            // Values are printed with their toString, so string sets and numbers show in their
            // default text form.
            KLog.d( LOG_TAG, "key => (" + entry.getKey() + "), "
                            +"value => (" + entry.getValue() + ")");
        }
        KLog.d( LOG_TAG, "【" + file.getPath() + "】終了-----------------------------------");
    }

    /**
     * データベースログ出力
     * @param context
     * @param file
     */
    public static void dumpDataBaseToLogcat( final Context context, File file ){
        if(file == null){
            return;
        }
        // Only bare names are taken. Each one is resolved against the app's own
        // database location, not against this directory.
        String[] list = file.list();
        if(list == null){
            return;
        }
        int length = list.length;

        for(int listCount = 0; listCount < length; listCount++){
            String dbName = list[listCount];
            // SQLite sidecar files for rollback journals and write-ahead logs are skipped, so only
            // the main database files are opened.
            if (dbName.endsWith("-journal") || dbName.endsWith("-wal") || dbName.endsWith("-shm")) {
                continue;
            }
            KLog.d( LOG_TAG, "対象DBファイル：(" + dbName + ")" );
            // DBの取得
            SQLiteOpenHelper helper = new SQLiteOpenHelper(context, dbName, null, 2) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // dummy
                }
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // dummy
                }
            };
            // Read-only mode keeps the dump from changing any database it inspects.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(
                    context.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // sqlite_master lists the schema. Keeping type 'table' rows and ordering by name gives
            // every table in alphabetical order, including SQLite's own internal tables.
            String sql = "select distinct(name) from sqlite_master where type = 'table' order by name;";
            Cursor cs = db.rawQuery( sql, null);
            ArrayList<String> tableNameList = new ArrayList<String>();
            while(cs.moveToNext()) {
                KLog.d( LOG_TAG, "対象テーブル名：(" + cs.getString(0) + ")" );
                KLog.d( LOG_TAG, "対象テーブル列数：(" + cs.getColumnCount() + ")" );
                tableNameList.add(cs.getString(0));
            }
            int tableCount = tableNameList.size();
            if(tableCount == 0){
                // 対象テーブルがない場合は次のDBへ
                continue;
            }
            for(String tableName :tableNameList){

                if(TextUtils.isEmpty(tableName)){
                    return;
                }

                StringBuilder sb = new StringBuilder();
                // The table name comes straight from sqlite_master and is joined into the SQL
                // text.
                Cursor cursor = db.rawQuery( "select * from " + tableName + ";", null);
                String headerLine = "";
                String dataLine = "";
                // カラム名を取得
                String[] columnNames = cursor.getColumnNames();
                int columnNameLength = columnNames.length;

                // ヘッダ文字列作成
                for(int i = 0; i < columnNameLength; i++){
                    sb.append("| " + columnNames[i]);
                }
                sb.append(" |");
                headerLine = sb.toString();
                KLog.d( LOG_TAG, "対象テーブル名：(" + tableName + ")ヘッダ部--------------------------------------------------");
                KLog.d( LOG_TAG, headerLine );
                // The builder is cleared so the same instance can be reused for each data row.
                sb.delete( 0, sb.length());

                int columnCount = cursor.getColumnCount();

                // データ部分の文字列作成&出力
                while (cursor.moveToNext()){

                    for(int i = 0; i < columnCount; i++){
                        // Each cell is read with getString. A SQL NULL becomes null, which appends
                        // as the text "null". A row (1, NULL) prints as "| 1| null |".
                        sb.append("| " + cursor.getString(i));
                    }
                    sb.append(" |");
                    dataLine = sb.toString();
                    KLog.d( LOG_TAG, "対象テーブル名：(" + tableName + ")データ部--------------------------------------------------");
                    KLog.d( LOG_TAG, dataLine );
                    sb.delete( 0, sb.length());
                }
                if(cursor != null){
                    cursor.close();
                }
            }
            if(cs != null){
                cs.close();
            }
            if(db != null){
                db.close();
            }
            if(helper != null){
                helper.close();
            }
        }
    }

    /**
     * KSLのログ出力
     * @param context
     * @param file
     */
    public static void dumpKSLToLogCat( final Context context, File file ){
        // Looks only at the direct children of the given directory, without recursing, and selects
        // them by the "ksf" path suffix.
        if(file == null){
            return;
        }
        File[] files = file.listFiles();
        if(files == null){
            return;
        }
        int length = files.length;
        for ( int i = 0; i < length; i++ ) {

            File childFile = files[i];

            if(childFile == null){
                continue;
            }
            // ksf拡張子の場合のみ表示
            if(childFile.getPath().endsWith(EXTENTION_KSL)){
                try {
                    // KslFile.loadAll decodes the file into key/value pairs. An IOException prints
                    // a stack trace and the loop moves on to the next file.
                    Map<String, String> ksf = KslFile.loadAll(context, childFile);
                    KLog.d( LOG_TAG, "【" + childFile.getPath() + "】KSL開始-----------------------------------");
                    for ( Map.Entry<String, String> entry : ksf.entrySet() ) {
                        if ( entry == null ) {
                            continue;
                        }
                        KLog.d( LOG_TAG, "key => (" + entry.getKey() + "), "+
                                        "value => (" + entry.getValue() + ")");
                    }
                    KLog.d( LOG_TAG, "【" + childFile.getPath() + "】KSL終了-----------------------------------");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ファイルをコピーする
     * @param src コピー元ファイル
     * @param dstDirectory コピー先ディレクトリ
     * @param dstFileName コピー先ファイル名
     * @return コピー先ファイルが存在すればtrue
     */
    static public boolean copy(File src, File dstDirectory, String dstFileName) {
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        boolean bResult = false;
        
        // A null or empty destination name falls back to the source file's own name.
        if( TextUtils.isEmpty( dstFileName ) ) {
            dstFileName = src.getName();
        }
        File dstFile = new File(dstDirectory, dstFileName);

        try {
            // 既にファイルが存在する場合は上書きする
            if (dstFile.exists()) {
                dstFile.delete();
                dstFile.createNewFile();
            }
            
            srcChannel = new FileInputStream(src).getChannel();
            dstChannel = new FileOutputStream(dstFile).getChannel();
            long count = 0;
            while(count < srcChannel.size()) {
                // transferTo can move fewer bytes than requested. The loop adds each returned
                // count to the position until it reaches the source size. An empty source skips
                // the loop and still leaves an empty destination.
                count += srcChannel.transferTo(count, srcChannel.size(), dstChannel);
            }
            // Reports success as whether the destination file exists after the transfer. Any IO
            // error reports false.
            bResult = dstFile.exists();
        } catch (FileNotFoundException e) {
            bResult = false;
        } catch (IOException e) {
            bResult = false;
        }finally {
            try {
                if( srcChannel != null ) {
                    srcChannel.close();
                }
                if( dstChannel != null ) {
                    dstChannel.close();
                }
            } catch (IOException e) {
            }
        }
        return bResult;
    }
    
    /**
     * 保存期間が過ぎた DL and Installしたもの以外 のapkを削除します。
     */
    public static void cleanDlOnlyApk() {
        // The directory comes from DownloadHelper for download-only apks. Apks installed through
        // the download-and-install flow live elsewhere and are not touched here.
        File dir = DownloadHelper.getDlOnlyApkDir( App.getInstance());
        
        // 対象とするディレクトリがあるか
        if( dir.exists() && dir.isDirectory() ) {
            
            // 対象ディレクトリにファイルが存在するか、存在すれば順に確認する
            File[] files = dir.listFiles();
            for( File file: files ) {
                // ディレクトリ除外
                String fileName = file.getName();
                if( file.isDirectory() ) {
                    continue;
                }
                
                // 最終更新日時が保存期間を超えているものを削除する
                long laster = file.lastModified();
                // Age is measured from the file's last-modified time. A file is deleted only when
                // it is older than DL_ONLY_APK_RETENTION_PERIOD and its name ends in ".apk" or
                // ".APK". Other names are kept whatever their age.
                if( ( ( System.currentTimeMillis() - laster ) > DownloadHelper.DL_ONLY_APK_RETENTION_PERIOD ) 
                        && ( fileName.endsWith( ".apk") || fileName.endsWith( ".APK" ) )
                        ) {
                    file.delete();
                }
            }
        }
    }

    /**
     * キャッシュディレクトリ内の、インストール中以外のapkを削除します。
     */
    public static void cleanCacheApk( Set<String> workingApk ) {
        // Deletes every apk file in the cache directory except those named in workingApk, checking
        // the names case-sensitively.
        File dir = App.getInstance().getCacheDir();
        
        if( dir == null ) {
            return;
        }
        // 対象とするディレクトリがあるか
        if( dir.exists() && dir.isDirectory() ) {
            
            // 対象ディレクトリにファイルが存在するか、存在すれば順に確認する
            File[] files = dir.listFiles();
            for( File file: files ) {
                // ディレクトリ除外
                String fileName = file.getName();
                if( file.isDirectory() ) {
                    continue;
                }
                
                // インストール中のものは削除しない
                if( workingApk.contains( fileName ) ) {
                    continue;
                }
                
                // apk以外は削除しない
                if( !( fileName.endsWith( ".apk") || fileName.endsWith( ".APK" ) ) ) {
                    continue;
                }
                
                file.delete();
            }
        }
    }
    /**
     * ダウンロード＆インストールマネージャに記録のある、完了していない apkファイル用ファイル名 を返します
     */
    public static  Set<String> getInstallingApkFiles() {
        // Collects a name for every manager entry that has not reached FINISHED. An id "abc" in
        // any other state gives "abc.apk", and a HashSet keeps each name only once.
        Set<String> set = new HashSet<String>();

        ApkInstallManager manager = ApkInstallManager.getInstance();
        int count = manager.getApkCount();
        // Walks the manager by index from 0 to getApkCount()-1, reading each entry with
        // getApkData.
        for( int i = 0 ; i < count ; i++ ) {
            ApkData data = manager.getApkData( i );
            if( data.state != ApkInstallManager.InstallState.FINISHED ) {
                set.add( data.id + ".apk" );
            }
        }
        
        return set;
    }
}
