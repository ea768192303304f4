/*
 * Stores the global auto-update choice (0 unset, 1 on, 2 off) as an int through KPreferenceUtil,
 * under a scope given by the ID from ProtectedDataManager. Saving a valid value also overwrites
 * every per-app entry whose key starts with "KEY_AUTO_UPDATE", so a global change resets the
 * individual choices. load maps any unknown stored number back to unset. The remaining helpers
 * translate between stored values, radio positions and display text.
 */
package com.lanretix.market.data;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPreferenceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * アプリの自動アップデート設定データ管理クラス。
 * 設定ファイル値保存フォーマット
 * 0:未設定
 * 1:自動アップデートON
 * 2:自動アップデートOFF
 */
public class AutoUpdateSetting {

    public static final String TAG = "AutoUpdateSetting";
    /** データ保存時のKEY */
    public static final String KEY_AUTO_UPDATE_SETTING = "auto_update_setting";
    /** 設定値 ... 未設定、または初期状態 */
    public static final int AUTO_UPDATE_EMPTY = 0;
    /** 設定値 ... ON */
    public static final int AUTO_UPDATE_ON = 1;
    /** 設定値 ... OFF */
    public static final int AUTO_UPDATE_OFF = 2;

    // ラジオボタンの並びと設定値の対応
    public static final int AUTO_UPDATE_ON_RADIO  = AUTO_UPDATE_ON;
    /**
     * The radio constants equal the stored values, so the two conversion methods only tell OFF
     * apart from everything else.
     */
    public static final int AUTO_UPDATE_OFF_RADIO = AUTO_UPDATE_OFF;

    /**
     * 設定の保存
     * @param context
     * @param autoUpdateSetting
     */
    public static void save(Context context, int autoUpdateSetting) {
        // Reads and writes use this ID as the preference scope, so each ID keeps its own setting.
        String au_id = ProtectedDataManager.getInstance().getAuOneId();
        // Only 0, 1 or 2 are stored and copied to the per-app entries; any other number is saved
        // as unset and leaves the per-app entries unchanged.
        if(autoUpdateSetting == AutoUpdateSetting.AUTO_UPDATE_ON ||
                autoUpdateSetting == AutoUpdateSetting.AUTO_UPDATE_OFF ||
                autoUpdateSetting == AutoUpdateSetting.AUTO_UPDATE_EMPTY) {
            KPreferenceUtil.setInt(context, au_id, KEY_AUTO_UPDATE_SETTING, autoUpdateSetting);
            KLog.d(TAG, "全体設定保存　" + autoUpdateSetting);

            // アプリ個別の設定を上書きする。
            updateAllAutoUpdateSetting(context, autoUpdateSetting);
        }
        else {
            KPreferenceUtil.setInt(context, au_id, KEY_AUTO_UPDATE_SETTING, AUTO_UPDATE_EMPTY);
        }
    }

    /**
     * 自動アップデート情報が未設定の場合はtrueを返す。
     * @param context
     * @return
     */
    public static boolean isAutoUpdateEmpty(Context context) {
        // Goes through load, so an unknown stored number also counts as unset.
        return load(context) == AUTO_UPDATE_EMPTY;
    }

    public static boolean isAutoUpdateOn(Context context) {
        return load(context) == AUTO_UPDATE_ON;
    }

    public static boolean isAutoUpdateOff(Context context) {
        return load(context) == AUTO_UPDATE_OFF;
    }
    
    /**
     * 設定のロード
     *
     * @param context
     * @return
     */
    public static int load(Context context) {

        String au_id = ProtectedDataManager.getInstance().getAuOneId();
        // A missing entry reads as unset, and a stored number other than 0, 1 or 2 is also
        // reported as unset.
        int autoUpdateSetting = KPreferenceUtil.getInt(context, au_id, KEY_AUTO_UPDATE_SETTING, AUTO_UPDATE_EMPTY);
        KLog.d(TAG, "全体設定取得 " + autoUpdateSetting);

        if(autoUpdateSetting != AutoUpdateSetting.AUTO_UPDATE_ON &&
                autoUpdateSetting != AutoUpdateSetting.AUTO_UPDATE_OFF &&
                autoUpdateSetting != AutoUpdateSetting.AUTO_UPDATE_EMPTY) {
            autoUpdateSetting = AutoUpdateSetting.AUTO_UPDATE_EMPTY;
        }
        return autoUpdateSetting;
    }

    /**
     * Returns null for values outside 0, 1 and 2.
     */
    public static String getDispText(Context context, int autoUpdateSetting) {
        if(autoUpdateSetting == AutoUpdateSetting.AUTO_UPDATE_EMPTY) {
            return context.getString(R.string.preference_setting_id_none);
        } else if(autoUpdateSetting == AutoUpdateSetting.AUTO_UPDATE_ON) {
            return context.getString(R.string.preference_auto_update_on);
        } else if(autoUpdateSetting == AutoUpdateSetting.AUTO_UPDATE_OFF) {
            return context.getString(R.string.preference_auto_update_off);
        }
        return null;
    }

    /**
     * アプリ個別の設定をすべて同じ値にする。
     *
     * @param autoUpdateSetting
     */
    public static void updateAllAutoUpdateSetting(Context context, int autoUpdateSetting) {
        String au_id = ProtectedDataManager.getInstance().getAuOneId();
        Map<String, Integer> updateMap = new HashMap<>();

        // Only keys starting with "KEY_AUTO_UPDATE" are collected. The check is case-sensitive, so
        // the global entry "auto_update_setting" is not among them, and other keys are never
        // written here.
        Map<String, ?> settingMap = KPreferenceUtil.getAllSettingMap(context, au_id);
        for(Map.Entry<String, ?> entry : settingMap.entrySet()) {
            String key = entry.getKey();

            // 個別設定のKEYのみ上書きする。
            if (key.startsWith("KEY_AUTO_UPDATE")) {
                KLog.d(TAG, "個別設定　" + key + " 全体設定による上書き  " + autoUpdateSetting);
                updateMap.put(key, autoUpdateSetting);
            }
        }

        // All matching entries are written together from one map; when no key matches, the map is
        // empty.
        KPreferenceUtil.setSettingMapInteger(context, au_id, updateMap);
    }


    /**
     * ダイアログのラジオボタン設定表示用の文字列配列を返す。
     * @param context
     * @return
     */
    public static String[] getRadioText(Context context) {

        // The array holds ON first and OFF second.
        String[] items = new String[] {
                context.getString(R.string.preference_auto_update_on),
                context.getString(R.string.preference_auto_update_off)
        };
        return items;
    }

    /**
     * 保存された自動アップデート設定をダイアログのラジオボタンと同じ並びに変換
     * @param autoUpdateSettingFile
     * @return
     */
    public static int convertFileSettingToRadioPosition(int autoUpdateSettingFile) {
        // Unset maps to the ON position, so ON is shown selected when no choice has been stored.
        if (autoUpdateSettingFile == AutoUpdateSetting.AUTO_UPDATE_OFF) {
            return AUTO_UPDATE_OFF_RADIO;
        }

        return AUTO_UPDATE_ON_RADIO;
    }

    /**
     * ラジオボタン設定値をファイル保存形式に変換
     * @param autoUpdateSettingRadio
     * @return
     */
    public static int convertRadioPositionToFileSetting(int autoUpdateSettingRadio) {

        // Any position other than OFF converts to ON, so this never returns the unset value.
        if (autoUpdateSettingRadio == AUTO_UPDATE_OFF_RADIO) {
            return AutoUpdateSetting.AUTO_UPDATE_OFF;
        }
        return AutoUpdateSetting.AUTO_UPDATE_ON;
    }

    /**
     * 旧UI形式から新しい設定値を作成する。
     * オールOFFでない場合は、オールONに設定変更する。
     *
     * @param oldSetting
     * @return
     */
    public static int createNewSetting(int oldSetting) {
        // Both unset and ON become ON; only an explicit OFF is kept.
        if (oldSetting == AUTO_UPDATE_OFF) {
            return AUTO_UPDATE_OFF;
        }
        return AUTO_UPDATE_ON;
    }
}
