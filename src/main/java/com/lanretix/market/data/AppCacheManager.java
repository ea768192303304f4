/*
 * Caches app lists in SQLite across four app tables (ranking or recommendation, free or paid) and
 * a noOfApps table holding a page and total per type. The table is picked by comparing a type
 * string case-insensitively. addApplicationToCache inserts a row only when its app ID is not yet
 * in the matching table, and setPageTotal inserts a page/total row only once per type. Readers get
 * a whole table, its row count, one page of rows by rowNo, or the stored page and total with
 * defaults. The static appId passes the ID from addApplicationToCache to alreadySaved, so it must
 * be set before that check runs.
 */
package com.lanretix.market.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

public class AppCacheManager {

	// apps to display per page
	public static final int APP_PER_PAGE = 25;

	// table names
	public static final String TABLE_NO_OF_APPS = "noOfApps";
	/**
	 * Each of these four tables stores app rows with the column names below, one row per app ID.
	 */
	public static final String TABLE_RANKING_FREE = "appInfoRankingFree";
	public static final String TABLE_RANKING_PAID = "appInfoRankingPaid";
	public static final String TABLE_RECOMMEND_FREE = "appInfoRecomendedFree";
	public static final String TABLE_RECOMMEND_PAID = "appInfoRecomendedPaid";

	// special properties of non app properties
	public static final String COLUMN_PAGE = "page";
	/**
	 * Stored as text in noOfApps, in one row per type, keyed by the appType column.
	 */
	public static final String COLUMN_TOTAL = "total";

	// table column names
	public static final String COLUMN_APP_ID = "appId";
	public static final String COLUMN_APP_NAME = "appName";
	public static final String COLUMN_PKG_NAME = "pkgName";
	public static final String COLUMN_APP_TYPE = "appType";
	public static final String COLUMN_APP_VERSION_CODE = "appVersionCode";
	public static final String COLUMN_APP_VERSION = "appVersion";
	public static final String COLUMN_DOWNLOAD_FLG = "downloadFlg";
	public static final String COLUMN_PRICE_TYPE = "priceType";
	public static final String COLUMN_PRICE = "price";
	public static final String COLUMN_PAC_ACCOUNT_FLG = "pacAccountFlg";
	public static final String COLUMN_DELIVERY_TYPE = "delivery_type";
	public static final String COLUMN_FEEDBACK_AVERAGE = "feedbackAverage";
	public static final String COLUMN_FEEDBACK_TOTAL = "feedbackTotal";
	public static final String COLUMN_SHOULDER = "shoulder";
	public static final String COLUMN_CREATOR = "creator";
	public static final String COLUMN_ICON_URL = "iconUrl";
	public static final String COLUMN_ICON_IMAGE = "iconImage";
	public static final String COLUMN_PROVIDE_FORM = "provide_form";
	public static final String COLUMN_TOOL_OPTION = "toolOption";
	public static final String COLUMN_KDDI_CERTIFIED = "kddiCertified";

	/**
	 * Matched case-insensitively. The Free and Paid strings select an app table, while the two
	 * Total strings are used only as keys in noOfApps.
	 */
	public static final String TYPE_RECOMMEND_FREE = "GetPersonalizedRecommendFree";
	public static final String TYPE_RECOMMEND_PAID = "GetPersonalizedRecommendPaid";
	public static final String TYPE_RECOMMEND_TOTAL = "GetPersonalizedRecommendTotal";
	public static final String TYPE_RANKING_FREE = "GetAppRankingFree";
	public static final String TYPE_RANKING_PAID = "GetAppRankingPaid";
	public static final String TYPE_RANKING_TOTAL = "GetAppRankingTotal";

	/**
	 * Static state shared by every instance: addApplicationToCache sets it just before calling
	 * alreadySaved, which reads it as the app ID to look up.
	 */
	static String appId = "";

	/**
	 * Inserts one app row into the table chosen by type. A type that matches none of the four app
	 * tables inserts nothing.
	 */
	public void addApplicationToCache(ApplicationInfo appInfoRanking, SQLiteDatabase db, String type) throws IOException {
		appId = appInfoRanking.getApplicationId();
		// A duplicate is skipped, not replaced, so an app already cached keeps its earlier values.
		if(!alreadySaved(db, type)) {
			ContentValues contentValues = new ContentValues();

			contentValues.put(COLUMN_APP_ID, appInfoRanking.getApplicationId());
			contentValues.put(COLUMN_APP_NAME, appInfoRanking.getApplicationName());
			contentValues.put(COLUMN_PKG_NAME, appInfoRanking.getPackageName());
			contentValues.put(COLUMN_APP_VERSION_CODE, appInfoRanking.getApplicationVersionCode());
			contentValues.put(COLUMN_APP_VERSION, appInfoRanking.getApplicationVersion());
			contentValues.put(COLUMN_DOWNLOAD_FLG, appInfoRanking.getDownloadFlag());
			contentValues.put(COLUMN_PRICE_TYPE, appInfoRanking.getPriceType());
			contentValues.put(COLUMN_PRICE, appInfoRanking.getPrice());
			contentValues.put(COLUMN_PAC_ACCOUNT_FLG, appInfoRanking.getPacAccountFlag());
			contentValues.put(COLUMN_DELIVERY_TYPE,	appInfoRanking.getDeliveryType());
			contentValues.put(COLUMN_FEEDBACK_AVERAGE, appInfoRanking.getFeedbackAverage());
			contentValues.put(COLUMN_FEEDBACK_TOTAL, appInfoRanking.getFeedbackTotal());
			contentValues.put(COLUMN_SHOULDER, appInfoRanking.getShoulder());
			contentValues.put(COLUMN_CREATOR, appInfoRanking.getCreator());
			contentValues.put(COLUMN_ICON_URL, appInfoRanking.getIcon_url());
			contentValues.put(COLUMN_PROVIDE_FORM,	appInfoRanking.getProvideForm());
			contentValues.put(COLUMN_TOOL_OPTION, appInfoRanking.getToolOption());
			contentValues.put(COLUMN_KDDI_CERTIFIED, appInfoRanking.getCertified());

			// Uses the same case-insensitive dispatch as alreadySaved, so the duplicate check and
			// the insert use the same table.
			if(type.equalsIgnoreCase(TYPE_RANKING_FREE)) {
				db.insert(TABLE_RANKING_FREE, null, contentValues);
			}
			else if(type.equalsIgnoreCase(TYPE_RECOMMEND_FREE)) {
				db.insert(TABLE_RECOMMEND_FREE, null, contentValues);
			}
			else if(type.equalsIgnoreCase(TYPE_RANKING_PAID)) {
				db.insert(TABLE_RANKING_PAID, null, contentValues);
			}
			else if(type.equalsIgnoreCase(TYPE_RECOMMEND_PAID)) {
				db.insert(TABLE_RECOMMEND_PAID, null, contentValues);
			}
		}
	}

	/**
	 * Returns whether a matching row exists. For the four app types it searches for the static
	 * appId; any other type, including the Total ones, is searched as appType in noOfApps.
	 */
	static boolean alreadySaved(SQLiteDatabase db, String type) {
		Cursor cursor = null;
		if(type.equalsIgnoreCase(TYPE_RANKING_FREE)) {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_RANKING_FREE
					+ " WHERE " + COLUMN_APP_ID + "=?", new String[] {appId});
		}
		else if(type.equalsIgnoreCase(TYPE_RECOMMEND_FREE)) {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_RECOMMEND_FREE
					+ " WHERE " + COLUMN_APP_ID + "=?", new String[] {appId});

		}
		else if(type.equalsIgnoreCase(TYPE_RANKING_PAID)) {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_RANKING_PAID
					+ " WHERE " + COLUMN_APP_ID + "=?", new String[] {appId});

		}
		else if(type.equalsIgnoreCase(TYPE_RECOMMEND_PAID)) {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_RECOMMEND_PAID
					+ " WHERE " + COLUMN_APP_ID + "=?", new String[] {appId});
		}
		else {
			// setPageTotal relies on this branch to keep at most one noOfApps row per Total type.
			cursor = db.rawQuery("SELECT * FROM "
					+ TABLE_NO_OF_APPS + " WHERE "
					+ COLUMN_APP_TYPE + "=?", new String[] {type});
		}

		// Only the row count is used, and the cursor is closed on both return paths.
		if (cursor.getCount() == 0) {
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
	}

	/**
	 * For a Free or Paid type, empties that whole app table. For a Total type, deletes only that
	 * type's noOfApps row. Any other string deletes nothing.
	 */
	public void deleteAllFromCache(SQLiteDatabase db, String type) {
		if(type.equalsIgnoreCase(TYPE_RANKING_FREE)) {
			 db.execSQL("DELETE FROM " + TABLE_RANKING_FREE);
		}
		else if(type.equalsIgnoreCase(TYPE_RECOMMEND_FREE)) {
			db.execSQL("DELETE FROM " + TABLE_RECOMMEND_FREE);
		}
		else if(type.equalsIgnoreCase(TYPE_RANKING_PAID)) {
			db.execSQL("DELETE FROM " + TABLE_RANKING_PAID);
		}
		else if(type.equalsIgnoreCase(TYPE_RECOMMEND_PAID)) {
			db.execSQL("DELETE FROM " + TABLE_RECOMMEND_PAID);
		}
		else if(type.equalsIgnoreCase(TYPE_RECOMMEND_TOTAL)) {
			db.execSQL("DELETE FROM "
					+ TABLE_NO_OF_APPS + " WHERE "
					+ COLUMN_APP_TYPE + "=" + "'" + type + "'");
		}
		else if(type.equalsIgnoreCase(TYPE_RANKING_TOTAL)) {
			db.execSQL("DELETE FROM "
					+ TABLE_NO_OF_APPS + " WHERE "
					+ COLUMN_APP_TYPE + "=" + "'" + type + "'");
		}
	}

	/**
	 * Counts the rows of the table chosen by getAll. A null db gives 0 instead of failing.
	 */
	public static int getCount(SQLiteDatabase db, String type) {
		if (db != null) {
			Cursor cursor = getAll(db, type);
			int ret = cursor.getCount();
			cursor.close();
			return ret;
		} else {
			return 0;
		}
	}

	/**
	 * True once the chosen table holds at least one row.
	 */
	public static boolean cacheExists(SQLiteDatabase db, String type) {
		return getCount(db, type) > 0;
	}

	/**
	 * Unlike alreadySaved, any type other than the first three falls to the paid recommendation
	 * table, including the Total types and unknown strings.
	 */
	static public Cursor getAll(SQLiteDatabase db, String type) {
		//cursor for getting total number of apps from Ranking
		if(type.equalsIgnoreCase(TYPE_RANKING_FREE)) {
			return db.rawQuery("SELECT * FROM " + TABLE_RANKING_FREE, null);
		}
		//cursor for getting total number of apps from Recommend
		else if(type.equalsIgnoreCase(TYPE_RECOMMEND_FREE)) {
			return db.rawQuery("SELECT * FROM " + TABLE_RECOMMEND_FREE, null);
		}
		else if(type.equalsIgnoreCase(TYPE_RANKING_PAID)) {
			return db.rawQuery("SELECT * FROM " + TABLE_RANKING_PAID, null);
		}
		else {
			return db.rawQuery("SELECT * FROM " + TABLE_RECOMMEND_PAID, null);
		}
	}

	/**
	 * Pages start at 1 and select rows by the rowNo column, not by cursor position.
	 */
	static public Cursor getPageCache(SQLiteDatabase db, String type, int pageNo) {
		// Example: page 2 gives startRow 25 and endRow 50, which returns rows with rowNo from 26
		// to 50. Page 0 or less gives a range at or below zero.
		int startRow = (pageNo - 1) * APP_PER_PAGE;
		int endRow = pageNo * APP_PER_PAGE;
		return db.rawQuery("SELECT * FROM "+getTableName(type) +" WHERE rowNo > ? AND rowNo <= ?", new String[]{String.valueOf(startRow), String.valueOf(endRow)});
	}

	/**
	 * Uses the same fallback as getAll: any unmatched type maps to the paid recommendation table.
	 */
	private static String getTableName(String type) {
		if(type.equalsIgnoreCase(TYPE_RANKING_FREE)) {
			return TABLE_RANKING_FREE;
		}
		else if(type.equalsIgnoreCase(TYPE_RECOMMEND_FREE)) {
			return TABLE_RECOMMEND_FREE;
		}
		else if(type.equalsIgnoreCase(TYPE_RANKING_PAID)) {
			return TABLE_RANKING_PAID;
		}
		else {
			return TABLE_RECOMMEND_PAID;
		}
	}

	// methods to set and get page, total number of applications
	public static void setPageTotal(SQLiteDatabase db, String page, String total, String appType) {
		// A row is inserted only when none exists yet, so a later call with new values keeps the
		// first ones; to change them, deleteAllFromCache must remove the Total row first. For a
		// Free or Paid appType, alreadySaved instead checks the static appId in that app table.
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_APP_TYPE, appType);
		contentValues.put(COLUMN_PAGE, page);
		contentValues.put(COLUMN_TOTAL, total);
		if(!alreadySaved(db, appType)) {
			db.insert(TABLE_NO_OF_APPS, null, contentValues);
		}
	}

	/**
	 * Returns every noOfApps row for the type; callers read only the first one.
	 */
	private static Cursor getAllNoOfApps(SQLiteDatabase db, String type) {
		return db.rawQuery("SELECT * FROM "
				+ TABLE_NO_OF_APPS + " WHERE "
				+ COLUMN_APP_TYPE + "=?", new String[] {type});
	}

	/**
	 * Returns the stored page as text, or "1" when the type has no row. The cursor is closed in
	 * finally on both paths.
	 */
	public static String getPage(SQLiteDatabase db, String type) {
		Cursor deleteCursor = null;
		try {
			deleteCursor = getAllNoOfApps(db, type);
			if (deleteCursor.moveToFirst()) {
				return deleteCursor.getString(deleteCursor.getColumnIndex(COLUMN_PAGE));
			} else {
				return "1";
			}
		} finally {
			if (deleteCursor != null) {
				deleteCursor.close();
			}
		}
	}

	/**
	 * Works like getPage but reads the total, defaulting to "0" when no row exists.
	 */
	public static String getTotal(SQLiteDatabase db, String type) {
		Cursor deleteCursor = null;
		try {
			deleteCursor = getAllNoOfApps(db, type);
			if (deleteCursor.moveToFirst()) {
				return deleteCursor.getString(deleteCursor.getColumnIndex(COLUMN_TOTAL));
			} else {
				return "0";
			}
		} finally {
			if (deleteCursor != null) {
				deleteCursor.close();
			}
		}
	}

}
