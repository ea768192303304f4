/*
 * Holds a key-value map and hands it to a registered callback when a broadcast arrives. Callers
 * fill the map with setParam and set the callback before the receiver gets a broadcast. onReceive
 * ignores the intent's action, so the public FILTER_ strings serve only as action names for other
 * code.
 */
package com.lanretix.market.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class DataSaverEnableDialogFinishReceiver extends BroadcastReceiver {

    public static final String FILTER_BACKUPAPP_GETLIST = "DATA_SAVER_FILTER_BACKUPAPP_GETLIST";
    public static final String FILTER_BACKUPAPP_DOWNLOAD = "DATA_SAVER_FILTER_BACKUPAPP_DOWNLOAD";
    public static final String FILTER_EASYSETTING = "DATA_SAVER_FILTER_EASYSETTING";
    public static final String FILTER_BASICHOME = "DATA_SAVER_FILTER_BASICHOME";
    // au初期設定ダウンロード
    public static final String FILTER_AU_INITIAL_SETTING_DOWNLOAD_APP_LIST = "DATA_SAVER_FILTER_AU_INITIAL_SETTING_DOWNLOAD_APP_LIST";
    // アプリヒストリ取得
    public static final String FILTER_AU_INITIAL_SETTING_GET_PACKAGE = "DATA_SAVER_FILTER_AU_INITIAL_SETTING_GET_PACKAGE";
    // 最新のアプリ情報取得
    public static final String FILTER_AU_INITIAL_SETTING_PERSONALIZED_APP_LIST = "DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_APP_LIST";
    // パレットレイアウト情報取得（更新）
    public static final String FILTER_AU_INITIAL_SETTING_PERSONALIZED_LAYOUT = "DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_LAYOUT";
    // パレットレイアウト情報更新（動画パス一覧取得）
    public static final String FILTER_AU_INITIAL_SETTING_PERSONALIZED_VIDEO_PASS_CONTENTS_LIST = "DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_VIDEO_PASS_CONTENTS_LIST";
    // パレットレイアウト情報更新（書籍パス一覧取得）
    public static final String FILTER_AU_INITIAL_SETTING_PERSONALIZED_BOOK_PASS_CONTENTS_LIST = "DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_BOOK_PASS_CONTENTS_LIST";
    // 使用アプリ情報コンテンツ情報一覧取得
    public static final String FILTER_AU_INITIAL_SETTING_PERSONALIZED_USAGE_INFO = "DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_USAGE_INFO";
    // バージョンアップ
    public static final String FILTER_INITIAL_SETTING_VERSIONUP = "DATA_SAVER_FILTER_INITIAL_SETTING_VERSIONUP";
    // au初期設定ダウンロード
    public static final String FILTER_DATA_SAVER_FILTER_AU_INITIAL_SETTING_DOWNLOAD = "DATA_SAVER_FILTER_AUINITIAL_SETTING_DOWNLOAD";

    public interface DataSaverEnableDialogCallback {
        /**
         * Receives the receiver's own map object, so any changes the callback makes are visible
         * through getParam afterwards.
         */
        void onResult(HashMap params);
    }

    /**
     * A raw HashMap, so putting an existing key replaces its value and a null key is allowed.
     */
    private HashMap map = new HashMap();

    public void setParam(String key, Object obj) {
        map.put(key, obj);
    }

    public Object getParam(String key) {
        return map.get(key);
    }

    private DataSaverEnableDialogCallback mCallback = null;

    public void setCallback(DataSaverEnableDialogCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no callback set, or a null intent, the broadcast is dropped and the map is left
        // unchanged.
        if (mCallback == null || intent == null) {
            return;
        }
        mCallback.onResult(map);
    }

}
