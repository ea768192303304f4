/*
 * Loads one page of an app list, a ranking or a personalized paid recommendation list, picking the
 * kind from the last path segment of the "url" parameter. Only recommendations use a SQLite cache:
 * a page is read from it when the last first-page fetch was within an hour by elapsedRealtime,
 * otherwise the cache tables are cleared and the page is fetched over the network. Fetched entries
 * become ApplicationInfo objects carrying the installed version code, and recommendation pages are
 * then written back to the cache. Instance fields carry the list, page and total from
 * doInBackgroundLogic through loadCache and saveCache, and one static lock serializes every cache
 * database access.
 */
package com.lanretix.market.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.lanretix.market.data.AppCacheManager;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.SQLiteHelper;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramGetGeneralAppList;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class LogicGetGeneralAppList extends LogicHaveCategory {

	/**
	 * AppListタイプ
	 */
	private static final int TYPE_APPLIST = 0;

	/**
	 * Rankingタイプ
	 */
	private static final int TYPE_RANKING = 1;

	/**
	 * 自分へのおすすめ有料
	 */
	private static final int TYPE_RECOMMEND = 2;

	/**
	 * JSON取得順序Identityのアプリリスト
	 */
	private static final String APPLIST_IDENTITY_NAME = "GetAppList";

	/**
	 * JSON取得順序Identityのランキング
	 */
	private static final String RANKING_IDENTITY_NAME = "GetAppRanking";

	/**
	 * JSON取得順序Identityのおすすめ有料
	 */
	private static final String GET_PERSONALIZED_RECOMMEND_NAME = "GetPersonalizedRecommend";

	/**
	 * リクエストサイクル記録プリファレンスファイル名
	 */
	public static final String PREFS_NAME = "TimeStamp";

	/**
	 * Keyname：自分へのおすすめ有料前回取得時間
	 */
	private static final String RECOMMEND_CACHE_NAME = "previousTimeInMsForRecommend";

	/**
	 * おすすめ有料キャッシュ有効期間
	 */
	private static final long RECOMMEND_CACHE_HOUR_MS = DateUtils.HOUR_IN_MILLIS;

	/**
	 * おすすめ有料キャッシュの投入最大数
	 */
	private final int MAX_NO_CACHE_RECOMMEND = 200;

	/**
	 * 前回おすすめ有料リスト取得処理実行時間
	 */
	private long previousTimeInMs = 0;

	/**
	 * ロック
	 */
	private static final Object LOCK = new Object();

	/**
	 * データベースヘルパー
	 */
	private SQLiteHelper mHelper = null;

	/**
	 * リスト用のAppInfoを格納するListインスタンス
	 */
	private List<ApplicationInfo> mAppList = null;

	/**
	 * ページTEXT保存用の変数
	 */
	private String mPage = null;

	/**
	 * total数TEXT保存用の変数
	 */
	private String mTotal = null;

	/**
	 * ページNOのint版
	 */
	private int mPageInt = 0;

	/**
	 * リストタイプ保存用の変数
	 */
	private int mAppTypeInt;

	/**
	 * SharedPreferencesに書き込みするためのキー
	 */
	private String mKeyTimestamp = null;

	/**
	 * パラメータ用定数
	 */
	public static final String KEY_BU_FLG = "bu_flg";

	/**
	 * パラメータ用定数
	 */
	public static final String KEY_PAGE = "page";

	/**
	 * パラメータ用定数
	 */
	public static final String KEY_PROVIDE_TARGET = "provide_target";

	/**
	 * パラメータ用定数
	 */
	public static final String KEY_TOTAL = "total";

	/**
	 * パラメータ用定数
	 */
	public static final String KEY_APPLICATION_LIST = "application_list";

	/**
	 * Fills the list either from the cache or from the network, then writes application_list,
	 * total and page back into the same parameter object it received and returns that object.
	 */
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param) throws
			AppException {

		String page = (String) param.get(LogicGetGeneralAppList.KEY_PAGE);
		String category_id = (String) param.get("category_id");
		String ranking_kind = (String) param.get("ranking_kind");
		String url = (String) param.get("url");

		// Integer.parseInt throws NumberFormatException for null as well as non-numeric text, so a
		// missing page also falls back to page 1.
		try {
			mPageInt = Integer.parseInt(page);
		} catch (NumberFormatException e) {
			mPageInt = 1;
		}

		// urlの末尾からJSONの処理に使うキー名を生成する
		String identityName = url.substring(url.lastIndexOf("/") + 1);

		// Stays false for app lists and rankings, so those kinds always go to the network.
		boolean isFromCache = false;

		// For example a url ending in "/GetAppRanking" yields "GetAppRanking" and TYPE_RANKING;
		// any other segment throws before the database or network is touched.
		if (APPLIST_IDENTITY_NAME.equals(identityName)) {
			mAppTypeInt = TYPE_APPLIST;
		} else if (RANKING_IDENTITY_NAME.equals(identityName)) {
			mAppTypeInt = TYPE_RANKING;
		} else if (GET_PERSONALIZED_RECOMMEND_NAME.equals(identityName)) {
			mAppTypeInt = TYPE_RECOMMEND;
		} else {
			throw new TelegramException();
		}

		// Must be set before loadCache and saveCache, which open the database through this helper.
		mHelper = new SQLiteHelper(context);

		// プリファレンスファイルを指定
		SharedPreferences settings = context.getSharedPreferences(LogicGetGeneralAppList.PREFS_NAME, Context.MODE_PRIVATE);

		if (mAppTypeInt == LogicGetGeneralAppList.TYPE_RECOMMEND) {
			mKeyTimestamp = RECOMMEND_CACHE_NAME;
			// The cache tables become "GetPersonalizedRecommendPaid" and, for the total,
			// "GetPersonalizedRecommendPaidTotal".
			identityName += "Paid";

			// 前回おすすめ有料リスト取得処理実行時間を取得
			previousTimeInMs = settings.getLong(mKeyTimestamp, 0);
			long elapsedRealTime = SystemClock.elapsedRealtime();
			// elapsedRealtime restarts at boot, so a timestamp stored before a reboot can exceed
			// the current value; the >= 0 check treats that negative difference as stale.
			long sub_elapsed = elapsedRealTime - previousTimeInMs;

			// Example: stored 5,000,000 ms and now 6,000,000 gives 1,000,000, within 3,600,000, so
			// the cache is read; now 9,000,000 gives 4,000,000, so the cache is deleted.
			if (sub_elapsed <= RECOMMEND_CACHE_HOUR_MS && sub_elapsed >= 0) {
				loadCache(identityName);
				// An empty cached page, such as a page never fetched inside this hour, counts as a
				// miss and falls through to the network.
				isFromCache = mAppList != null && mAppList.size() != 0;
			} else {
				deleteCache(context, identityName);
			}
		}

		if (!isFromCache) {
			mAppList = new Vector<ApplicationInfo>();

			TelegramGetGeneralAppList telegram = new TelegramGetGeneralAppList(context, param);
			// The applications and list sections of the response are dereferenced without null
			// checks.
			XRoot root = telegramService.getXMLOverConnection(context, telegram);

			List<XApplication> apl = root.applications.applications;

			KPackageManager packageManager = new KPackageManager(context);

			for (int i = 0; i < apl.size(); i++) {
				XApplication application = apl.get(i);

				// Null entries are skipped, so the list can be shorter than the response.
				if (application != null) {
					ApplicationInfo appInfo = ApplicationInfo.createFromXApplication(application);
					// The local version code lets the list compare what is installed with what the
					// server offers.
					appInfo.setLocalVersionCode(packageManager.getVersionCodeWithStub(appInfo.getPackageName()));

					mAppList.add(appInfo);
				}
			}

			mPage = root.list.page;

			mTotal = root.list.total;

			categorySetting(root, null);

			// キャッシュに保存
			saveCache(identityName);
		}

		param.put(KEY_APPLICATION_LIST, mAppList);
		param.put(KEY_TOTAL, mTotal);
		param.put(KEY_PAGE, mPage);

		return param;
	}

	@Override
	protected void onCancelledLogic() {
	}

	/**
	 * Passes the parameter filled by doInBackgroundLogic to the task-end callback.
	 */
	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		callTaskEnd(result);
	}

	@Override
	protected void onPreExecuteLogic() {
	}

	/**
	 * おすすめ有料キャッシュをクリア
	 */
	public static void deleteCache(Context ctx, String tableName) {
		// Static, so it builds its own helper; it empties both the page table and its "Total"
		// table under the shared lock and closes the database even if a delete throws.
		synchronized (LOCK) {
			SQLiteDatabase pkgDB = null;
			try {
				SQLiteHelper helper = new SQLiteHelper(ctx);
				pkgDB = helper.getWritableDatabase();

				AppCacheManager manager = new AppCacheManager();
				manager.deleteAllFromCache(pkgDB, tableName);
				manager.deleteAllFromCache(pkgDB, tableName + "Total");
			} finally {
				if (pkgDB != null) {
					pkgDB.close();
				}
			}
		}
	}

	/**
	 * おすすめ有料リストのデータを読み込む
	 */
	private void loadCache(String tableName) {
		Cursor cursor = null;
		List<ApplicationInfo> listApp = new Vector<ApplicationInfo>();
		// Shares LOCK with saveCache and deleteCache so a page cannot be read while it is being
		// rewritten or cleared.
		synchronized (LOCK) {
			KPackageManager packageManager = new KPackageManager(context);

			SQLiteDatabase pkgDB = null;
			try {
				pkgDB = mHelper.getWritableDatabase();

				// Only the rows of the requested page are returned.
				cursor = AppCacheManager.getPageCache(pkgDB, tableName, mPageInt);

				cursor.moveToFirst();
				final int N = cursor.getCount();
				// Reads exactly getCount rows, advancing the cursor once per row after
				// moveToFirst.
				for (int i = 0; i < N; i++) {
					ApplicationInfo appInfo = ApplicationInfo.createFromCache(cursor);
					appInfo.setLocalVersionCode(packageManager.getVersionCodeWithStub(appInfo.getPackageName()));

					listApp.add(appInfo);
					cursor.moveToNext();
				}

				// The field is replaced only after every row is read, so a failure part way leaves
				// the previous list in place.
				mAppList = listApp;

				// The page comes from the requested number rather than from the cache, because
				// only the total is stored separately.
				mPage = String.valueOf(mPageInt);

				mTotal = AppCacheManager.getTotal(pkgDB, tableName + "Total");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (pkgDB != null) {
					pkgDB.close();
				}
			}
		}
	}

	/**
	 * おすすめ有料リストのデータをキャッシュに登録
	 */
	private void saveCache(String tableName) {
		// ランキング、アプリリストのキャッシュは行わない
		if (mAppTypeInt == TYPE_APPLIST || mAppTypeInt == TYPE_RANKING) {
			// App lists and rankings are never cached, so nothing below runs for them.
			return;
		}

		// Only page 1 resets the timestamp, so the one-hour window counts from the first page;
		// caching later pages does not extend it.
		synchronized (LOCK) {
			// 最初のページの場合、キャッシュ時間を更新
			if (mPageInt == 1) {
				// プリファレンスファイルを指定
				SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				// エディタオブジェクトを取得
				SharedPreferences.Editor editor = settings.edit();
				// キャッシュ更新時間を記録
				editor.putLong(mKeyTimestamp, SystemClock.elapsedRealtime());
				// コミット
				editor.commit();
			}

			SQLiteDatabase pkgDB = null;

			try {
				pkgDB = mHelper.getWritableDatabase();

				// Rows are inserted in one transaction and committed by endTransaction in the
				// finally block.
				pkgDB.beginTransaction();

				AppCacheManager manager = new AppCacheManager();

				for (ApplicationInfo appInfo : mAppList) {
					try {
						// An IOException skips just that application; the rest of the page is
						// still cached.
						manager.addApplicationToCache(appInfo, pkgDB, tableName);
					} catch (IOException e) {
						// スキップして次を続ける
						continue;
					}
				}

				pkgDB.setTransactionSuccessful();

				// total値の更新
				AppCacheManager.setPageTotal(pkgDB, mPage, mTotal, tableName + "Total");
			} finally {
				if (pkgDB != null) {
					pkgDB.endTransaction();
					pkgDB.close();
				}
			}
		}
	}
}
