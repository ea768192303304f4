/*
 * Stores and checks one record of an interrupted download (app ID, binary hash, hash creation
 * time, package name and total size) in the private SharedPreferences file
 * PREF_DOWNLOAD_ABORT_DATA. Only one record exists at a time: createAbortData overwrites every
 * field, deleteAbortData removes them all, and both commit synchronously. Readers rebuild a
 * DownloadAbortData from the stored values on each call through getAbortData, where null or 0
 * stands for a missing field. checkAvailableAbortData is the gate used by compareBinaryHash, and
 * it deletes the record as a side effect when the stored total size is 0.
 */
package com.lanretix.market.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanretix.market.util.KLog;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * ダウンロード中断情報を管理クラス
 */
public class DownloadAbortManager {

    /**
     * Used only to open the preferences file; a fresh SharedPreferences lookup is made on each
     * call.
     */
    private Context mContext;

    // ログタグ
    private static final String TAG_CLASS = "DownloadAbortManager";
    // プリファレンスファイル名
    private static final String PREF_DOWNLOAD_ABORT_DATA = "PREF_DOWNLOAD_ABORT_DATA";

    // プリファレンスキー
    /** PREF_KEY_APP_ID */
    private static final String PREF_KEY_APP_ID = "PREF_KEY_APP_ID";
    /** PREF_KEY_BINARY_HASH */
    private static final String PREF_KEY_BINARY_HASH = "PREF_KEY_BINARY_HASH";
    /** PREF_KEY_CREATE_TIME */
    private static final String PREF_KEY_CREATE_TIME = "PREF_KEY_CREATE_TIME";
    /** パッケージ名 */
    private static final String PREF_KEY_PKG_NAME    = "PREF_KEY_PKG_NAME";
    /** 中断時のリクエストバイナリのサイズ */
    private static final String PREF_KEY_TOTAL_SIZE  = "PREF_KEY_TOTAL_SIZE";

    /**
     * Constructor
     * @param context Applicationコンテキスト
     */
    public DownloadAbortManager(Context context) {
        mContext = context;
    }

    /**
     * 中断情報を取得する。
     * @return DownloadAbortData
     */
    public DownloadAbortData getAbortData() {

        SharedPreferences prefs = mContext.getSharedPreferences(PREF_DOWNLOAD_ABORT_DATA, Context.MODE_PRIVATE);

        // 各値の取り出し
        String applicationId = prefs.getString(PREF_KEY_APP_ID, null);
        String binaryHash    = prefs.getString(PREF_KEY_BINARY_HASH, null);
        // A createTime of 0 is read as "no record" by checkAvailableAbortData and isOverPeriod.
        long   createTime    = prefs.getLong(PREF_KEY_CREATE_TIME, 0);
        String pkgName       = prefs.getString(PREF_KEY_PKG_NAME, null);
        int totalSize        = prefs.getInt(PREF_KEY_TOTAL_SIZE, 0);

        DownloadAbortData abortData = new DownloadAbortData();
        abortData.setApplicationId(applicationId);
        abortData.setBinaryHash(binaryHash);
        abortData.setCreateTime(createTime);
        abortData.setPkgName(pkgName);
        abortData.setTotalSize(totalSize);

        // Every read is logged when logging is on, so compareBinaryHash, which reads twice, logs
        // the record twice.
        debugOutToLogcatAbortData(abortData);

        return abortData;
    }

    /**
     * 中断情報を削除
     */
    public void deleteAbortData() {
        KLog.d(TAG_CLASS, "中断情報削除：deleteAbortData)");

        SharedPreferences prefs = mContext.getSharedPreferences(PREF_DOWNLOAD_ABORT_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // 各値の削除
        editor.remove(PREF_KEY_APP_ID);
        editor.remove(PREF_KEY_BINARY_HASH);
        editor.remove(PREF_KEY_CREATE_TIME);
        editor.remove(PREF_KEY_PKG_NAME);
        editor.remove(PREF_KEY_TOTAL_SIZE);

        // commit writes before returning, so a following getAbortData sees the record gone.
        editor.commit();
    }

    /**
     * アプリIDが一致する場合中断情報を削除
     */
    public void deleteAbortDataIfSameId(String applicationId) {

        DownloadAbortData abortData = getAbortData();
        // applicationId must be non-null; when no record is stored the stored ID is null, equals
        // returns false and nothing is deleted.
        if (!applicationId.equals(abortData.getApplicationId())) {
            return;
        }

        KLog.d(TAG_CLASS, "中断情報削除：deleteAbortDataIfSameId=>アプリID：（" + applicationId + ")");

        deleteAbortData();
    }

    /**
     * 中断情報の生成、保存
     * @param applicationId アプリID
     * @param hashLocal バイナリハッシュ
     * @param createTime バイナリハッシュ作成日時
     * @param pkgName パッケージ名
     * @param totalSize
     * @return boolean 処理結果
     */
    public boolean createAbortData(String applicationId, String hashLocal, long createTime, String pkgName, int totalSize) {

        SharedPreferences prefs = mContext.getSharedPreferences(PREF_DOWNLOAD_ABORT_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // 新しい値を設定
        editor.putString(PREF_DOWNLOAD_ABORT_DATA, pkgName);

        KLog.d(TAG_CLASS, "中断情報保存:アプリID(" + applicationId + ")");
        KLog.d(TAG_CLASS, "中断情報保存:ハッシュ値(" + hashLocal + ")");
        MessageFormat formatter = new MessageFormat("{0, date, yyyy/MM/dd HH:mm:ss}");
        Object[] obj = { createTime };
        KLog.d(TAG_CLASS, "中断情報保存：ハッシュ作成日時(" + formatter.format(obj) + ")");

        editor.putString(PREF_KEY_APP_ID, applicationId);
        editor.putString(PREF_KEY_BINARY_HASH, hashLocal);
        editor.putLong(PREF_KEY_CREATE_TIME, createTime);
        editor.putString(PREF_KEY_PKG_NAME , pkgName);
        editor.putInt(PREF_KEY_TOTAL_SIZE, totalSize);
        // Returns the result of commit, true when the values were written to storage.
        return editor.commit();
    }

    /**
     * 中断情報を利用可能かチェックする。
     * @param appId アプリID<br>
     * @return boolean 利用可否<br>
     */
    public boolean checkAvailableAbortData(String appId) {
        KLog.d(TAG_CLASS, "checkAvailableAbortData start ");
        KLog.d(TAG_CLASS, "比較対象アプリID（" + appId +  ")");

        // 中断情報を取得
        DownloadAbortData abortData = getAbortData();

        // アプリIDが一致しない場合は、false
        if (!appId.equals(abortData.getApplicationId())) {
            KLog.d(TAG_CLASS, "checkAvailableAbortData end (該当アプリID中断情報なし)");
            return false;
        }

        // This point is reached only when the IDs match, so a non-empty stored ID is already
        // known; the record also needs a hash and a non-zero creation time to be usable.
        if (TextUtils.isEmpty(abortData.getApplicationId()) ||
                TextUtils.isEmpty(abortData.getBinaryHash()) ||
                        abortData.getCreateTime() == 0) {

            KLog.d(TAG_CLASS, "checkAvailableAbortData end (保存されている中断情報がありません。)");
            return false;
        }
        // A record saved without a size is removed here, so calling this method can change stored
        // state; for example, a matching record with totalSize 0 returns false, and a later
        // isExistAbortData also returns false.
        if( 0 == abortData.getTotalSize() )
        {
            KLog.d(TAG_CLASS, "checkAvailableAbortData end (保存されている中断情報がありません。)");
            KLog.d(TAG_CLASS, "checkAvailableAbortData end (totalSizeが0なので中断情報を削除します。)");
            // totalSize情報を保持していない中断情報は破棄する
            deleteAbortData();
            return false;
        }

        KLog.d(TAG_CLASS, "checkAvailableAbortData end (該当アプリID中断情報あり)");
        return true;
    }

    /**
     * 中断情報が存在しているか
     * @return boolean true:存在する / false:存在しない
     */
    public boolean isExistAbortData() {
        DownloadAbortData abortData = getAbortData();
        // Tests only the app ID, so a record missing its hash or time still counts as existing.
        return !TextUtils.isEmpty(abortData.getApplicationId());
    }

    // 中断情報のログ出力
    private void debugOutToLogcatAbortData(DownloadAbortData data) {
        if (KLog.isLoggable) {
            KLog.d(TAG_CLASS, "中断情報:アプリID("   + data.getApplicationId() + ")");
            KLog.d(TAG_CLASS, "中断情報:ハッシュ値("   + data.getBinaryHash() + ")");

            Calendar calendar = Calendar.getInstance();

            // createTime is taken as milliseconds since the epoch, so a missing record prints the
            // epoch instant.
            calendar.setTime(new Date(data.getCreateTime()));
            MessageFormat formatter = new MessageFormat("{0, date, yyyy/MM/dd HH:mm:ss}");
            Object[] obj = { calendar.getTime() };

            KLog.d(TAG_CLASS, "中断情報：パッケージ名("        + data.getPkgName() + ")");
            KLog.d(TAG_CLASS, "中断情報：ハッシュ作成日時(" + formatter.format(obj) + ")");
        }
    }

    /**
     * 中断情報のバイナリハッシュ値を比較する。
     * @param appId アプリID
     * @param appHash ローカルのバイナリハッシュ値
     * @return boolean true:値が一致 / false:値が不一致
     */
    public boolean compareBinaryHash(String appId, String appHash) {
        KLog.d(TAG_CLASS, "compareBinaryHash start ");
        KLog.d(TAG_CLASS, "compareBinaryHash 調査対象=>アプリID:(" + appId + "), ハッシュ値=>:(" + appHash + ")");

        // 中断情報の存在チェック
        if(!checkAvailableAbortData(appId)){
            return false;
        }
        // 中断情報を取得
        DownloadAbortData abortData = getAbortData();

        // appHash must be non-null; the record is read again because checkAvailableAbortData
        // returns only a flag.
        boolean ret = appHash.equals(abortData.getBinaryHash());
        KLog.d(TAG_CLASS, "compareBinaryHash end 保存されている中断情報が一致するか => (" + ret + ")");

        return ret;
    }

    /**
     * 中断情報のバイナリハッシュ作成日時が指定された日時を過ぎているか確認する。
     * @param storageDays ストレージでの保持期間(ミリ秒)
     * @return boolean true:過ぎている / false:過ぎていない
     */
    public boolean isOverPeriod(long storageDays){
        boolean ret = false;
        DownloadAbortData abortData = getAbortData();

        // 中断情報がない場合は過ぎていないものとする。
        if(0==abortData.getCreateTime()){
            return ret;
        }

        // 現在時刻と中断情報の作成日時をを比較する。
        if(System.currentTimeMillis() > abortData.getCreateTime() + storageDays){
            ret = true;
        }

        // The record is logged here and also inside getAbortData.
        debugOutToLogcatAbortData(abortData);

        KLog.d(TAG_CLASS, "isOverPeriod 保存されている中断情報が指定された保持期間を超えているか => (" + ret + ")");

        return ret;
    }
}
