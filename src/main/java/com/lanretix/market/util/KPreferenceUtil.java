/*
 * Wraps SharedPreferences reads and writes, committing each write before returning, and keeps two
 * lists as JSON strings in the default preferences. The save method serializes pack records (ID,
 * name, package names) to a JSON array, and the getter parses them back into ApplicationPackData.
 * The delete method rebuilds the list: it reads it, filters it by pack ID and saves what remains.
 * Notice IDs are kept the same way, as a flat JSON array, and are restored as NoticeInfo objects.
 */
package com.lanretix.market.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanretix.market.data.ApplicationPackData;
import com.lanretix.market.data.NoticeInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SharedPreferences ユーティリティクラス.
 * Methods without a file name use the app's default preferences; the others use the named file.
 */
public class KPreferenceUtil {

	/**
	 * Both list keys go through the key-only setString and getString, so they live in the default
	 * preferences file, never in a named one.
	 */
	private static final String KEY_PACK_LIST = "KEY_PACK_LIST";
	private static final String KEY_NOTICE_ID_LIST = "KEY_NOTICE_ID_LIST";

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static SharedPreferences getPreferences(Context context, String fileName) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public static void setInt(Context context, String key, int value) {
		// commit writes synchronously on the caller's thread, so a read right after it sees the
		// new value.
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static void setInt(Context context, String fileName, String key, int value) {
		getPreferences(context, fileName).edit().putInt(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	public static int getInt(Context context, String fileName, String key, int defValue) {
		return getPreferences(context, fileName).getInt(key, defValue);
	}

	public static void setString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void setString(Context context, String fileName, String key, String value) {
		getPreferences(context, fileName).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static String getString(Context context, String fileName, String key, String defValue) {
		return getPreferences(context, fileName).getString(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Reads a boolean; gives defValue when the key is absent.
	 */
	public static boolean isBoolean(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void setLong(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		return getPreferences(context).getLong(key, defValue);
	}

	public static void delete(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}

	public static void delete(Context context, String fileName, String key) {
		getPreferences(context, fileName).edit().remove(key).commit();
	}

	/**
	 * Gives every entry of the named file keyed by preference key, each value of the type it was
	 * stored with.
	 */
	public static Map<String, ?> getAllSettingMap(Context context, String fileName) {
		return getPreferences(context, fileName).getAll();
	}

	/**
	 * All entries go into one editor and one commit, so the map is written together; a null
	 * Integer value throws NullPointerException on unboxing.
	 */
	public static void setSettingMapInteger(Context context, String fileName, Map<String, Integer> map) {
		SharedPreferences.Editor editor = getPreferences(context, fileName).edit();
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			editor.putInt(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	/**
	 * パック情報リストを保存する (pack ID, name and package names of each pack).
	 */
	public static void savePackListByPreference(Context context, List<ApplicationPackData> packList) {
		JSONArray array = new JSONArray();
		try {
			for (ApplicationPackData pack : packList) {
				JSONObject json = new JSONObject();
				json.put("pack_id", pack.getPack_id());
				json.put("pack_name", pack.getPack_name());
				// With a null list the key is left out, and the getter then leaves the pack's list
				// null rather than empty.
				if (pack.getPackageNameList() != null) {
					json.put("package_names", new JSONArray(pack.getPackageNameList()));
				}
				array.put(json);
			}
		} catch (JSONException e) {
			KLog.e("KPreferenceUtil", "savePackListByPreference", e);
		}
		// Replaces the whole stored list; an empty packList stores an empty JSON array.
		setString(context, KEY_PACK_LIST, array.toString());
	}

	/**
	 * 保存したパック情報リストを取得する. Gives an empty list when nothing is stored.
	 */
	public static List<ApplicationPackData> getPackListByPreference(Context context) {
		List<ApplicationPackData> packList = new ArrayList<ApplicationPackData>();
		try {
			// With nothing stored, the "[]" default parses to an empty array, so an empty list is
			// returned.
			JSONArray array = new JSONArray(getString(context, KEY_PACK_LIST, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				ApplicationPackData pack = new ApplicationPackData();
				// org.json drops a key put with a null value, so a pack saved with a null ID comes
				// back with a null ID through this fallback.
				pack.setPack_id(json.optString("pack_id", null));
				pack.setPack_name(json.optString("pack_name", null));
				JSONArray names = json.optJSONArray("package_names");
				if (names != null) {
					List<String> packageNameList = new ArrayList<String>();
					for (int j = 0; j < names.length(); j++) {
						packageNameList.add(names.getString(j));
					}
					pack.setPackageNameList(packageNameList);
				}
				packList.add(pack);
			}
		} catch (JSONException e) {
			// A parse error ends the reading; the packs parsed before it are still returned.
			KLog.e("KPreferenceUtil", "getPackListByPreference", e);
		}
		return packList;
	}

	/**
	 * 保存したパック情報リストから、指定したパックを削除する (matched by pack ID).
	 */
	public static void deletePackListByPreference(Context context, List<ApplicationPackData> deleteList) {
		// Each stored pack is compared by ID with every entry of deleteList, and a stored pack
		// whose ID is null is never removed.
		List<ApplicationPackData> packList = getPackListByPreference(context);
		List<ApplicationPackData> remainList = new ArrayList<ApplicationPackData>();
		for (ApplicationPackData pack : packList) {
			boolean delete = false;
			for (ApplicationPackData deletePack : deleteList) {
				// For example, stored IDs A, B and null with a deleteList holding B leave A and
				// the null-ID pack, which are then saved back.
				if (pack.getPack_id() != null && pack.getPack_id().equals(deletePack.getPack_id())) {
					delete = true;
				}
			}
			if (!delete) {
				remainList.add(pack);
			}
		}
		// Saving rewrites the stored list in full with the remaining packs.
		savePackListByPreference(context, remainList);
	}

	/**
	 * お知らせIDリストを保存する (only the IDs are kept).
	 */
	public static void saveNoticeIdListByPreference(Context context, List<NoticeInfo> noticeList) {
		// Replaces the stored ID list in one write; an empty noticeList stores an empty array.
		JSONArray array = new JSONArray();
		for (NoticeInfo notice : noticeList) {
			array.put(notice.getNoticeid());
		}
		setString(context, KEY_NOTICE_ID_LIST, array.toString());
	}

	/**
	 * 保存したお知らせIDリストを取得する. Each NoticeInfo holds only its ID; empty when nothing is stored.
	 */
	public static List<NoticeInfo> getNoticeIdListByPreference(Context context) {
		List<NoticeInfo> noticeList = new ArrayList<NoticeInfo>();
		try {
			JSONArray array = new JSONArray(getString(context, KEY_NOTICE_ID_LIST, "[]"));
			for (int i = 0; i < array.length(); i++) {
				NoticeInfo notice = new NoticeInfo();
				notice.setNoticeId(array.optString(i, null));
				noticeList.add(notice);
			}
		} catch (JSONException e) {
			KLog.e("KPreferenceUtil", "getNoticeIdListByPreference", e);
		}
		return noticeList;
	}

	/**
	 * Removes the key, so the next getNoticeIdListByPreference falls back to "[]" and returns an
	 * empty list.
	 */
	public static void deleteNoticeIdListByPreference(Context context) {
		delete(context, KEY_NOTICE_ID_LIST);
	}
}
