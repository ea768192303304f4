/*
 * Answers a request carried by mIntent for a personalized list of book contents, filtered by
 * keywords and an unlimited flag, by broadcasting a Bundle under one fixed action. start stores
 * the inputs and checks permission. If the checkKslFile and checkCpKeyAndCpSecret pair passes it
 * validates at once; otherwise a server version check must succeed first. Valid input then passes
 * a data saver check, an authorization call and a queued GET_BOOK_CONTENTS logic task. Each error
 * branch sends a Bundle holding only a state code, while success adds one parallel array per
 * field, indexed by item.
 */
package com.lanretix.market.auinitialsetting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.activity.ActivityDataSaverEnable;
import com.lanretix.market.data.BookContents;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * ブックパスコンテンツリスト情報取得クラス
 *
 */
public class PersonalizedBookPassContentsListManager extends
		PersonalizedManagerBase {

	/**
	 * Keys of the success Bundle. Under each key, index i of the array belongs to the i-th
	 * BookContents of the fetched list.
	 */
	public static final String BOOKPASS_PRODUCT_ID = "BOOKPASS_PRODUCT_ID";
	public static final String BOOKPASS_COLLECTION_NAME = "BOOKPASS_COLLECTION_NAME";
	public static final String BOOKPASS_CONTENTS_NAME = "BOOKPASS_CONTENTS_NAME";
	public static final String BOOKPASS_PUBLISHER = "BOOKPASS_PUBLISHER";
	public static final String BOOKPASS_CATEGORY_NAME = "BOOKPASS_CATEGORY_NAME";
	public static final String BOOKPASS_GENRE = "BOOKPASS_GENRE";
	public static final String BOOKPASS_GENRE_NAME = "BOOKPASS_GENRE_NAME";
	public static final String BOOKPASS_AUTHOR = "BOOKPASS_AUTHOR";
	public static final String BOOKPASS_SUMMARY = "BOOKPASS_SUMMARY";
	public static final String BOOKPASS_DESTINATION_URL = "BOOKPASS_DESTINATION_URL";
	public static final String BOOKPASS_THUMBNAIL_URL = "BOOKPASS_THUMBNAIL_URL";
	public static final String BOOKPASS_SERIES = "BOOKPASS_SERIES";
	/**
	 * BOOKPASS_UNLIMITED_FLG and BOOKPASS_SEARCH_FLG carry int arrays (putIntArray); the other
	 * keys carry String arrays.
	 */
	public static final String BOOKPASS_UNLIMITED_FLG = "BOOKPASS_UNLIMITED_FLG";
	public static final String BOOKPASS_SEARCH_FLG = "BOOKPASS_SEARCH_FLG";
	public static final String BOOKPASS_SALE_START_DATE = "BOOKPASS_SALE_START_DATE";
	public static final String BOOKPASS_SALE_END_DATE = "BOOKPASS_SALE_END_DATE";

	/** KEYWORDのキー */
	private static final String KEY_KEYWORD = "KEY_KEYWORD";
	/** UNLIMITED_FLG のキー */
	private static final String KEY_UNLIMITED_FLG = "KEY_UNLIMITED_FLG";
	/** MARKET_GET_PERSONALIZED_BOOKPASS_STATE のキー */
	private static final String MARKET_GET_PERSONALIZED_BOOKPASS_STATE = "MARKET_GET_PERSONALIZED_BOOKPASS_STATE";
	/**
	 * Both success and error replies use this action, so a receiver tells them apart by the
	 * MARKET_GET_PERSONALIZED_BOOKPASS_STATE value.
	 */
	private static final String INTENT_ACTION = "com.lanretix.market.auinitialsetting.personalizedbookpasscontentslist.result";
	private static final String TAG = "PersonalizedBookPassContentsListManager";
	/**
	 * Set in start and read later by checkParam and getList, which may run inside the version
	 * check callback after start has returned.
	 */
	private String[] mKeyword = null;
	private Boolean mUnlimitedFlg = null;
	/**
	 * Registered in setDatasaverEnableBroadcastReceiver and unregistered in
	 * mDataSaverDialogCallback once the dialog reply arrives.
	 */
	private DataSaverEnableDialogFinishReceiver mDatasaverReceiver = null;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public PersonalizedBookPassContentsListManager(Context context) {
		super(context);
	}

	/**
	 * ブックパスコンテンツリスト情報取得
	 * 処理の開始
	 */
	@Override
	public void start() {
		KLog.d(TAG, "start()");
		// Without the request intent there are no inputs to read, so the request ends before the
		// permission check.
		if (mIntent == null) {
			sendError(Result.ERROR_UNKNOWN);
			return;
		}

		// The keywords are passed through clearingKeyWord before they are stored, so
		// validateKeyWord later sees that result rather than the raw extra.
		mKeyword = clearingKeyWord(mIntent.getStringArrayExtra(KEY_KEYWORD));
		// Null when the flag is absent or not a Boolean. It is not rejected here; checkParam
		// rejects it after the permission and version checks.
		mUnlimitedFlg = getBooleanObj(mIntent);

		KLog.d(TAG, "KEYWORD:" + Arrays.toString(mKeyword));
		KLog.d(TAG, "UNLIMITED_FLG:" + mUnlimitedFlg);

		if (!checkPermissionGranted()) {
			sendError(Result.ERROR_PERMISSION);
			return;
		}

		try {
			// Short-circuit: checkCpKeyAndCpSecret runs only when checkKslFile is true. If either
			// is false, the version check runs before validation.
			if (checkKslFile() && checkCpKeyAndCpSecret(mContext)) {
				checkParam();
			} else {
				checkVersion();
			}
		} catch (IOException e) {
			// An IOException from either local check ends the request as ERROR_UNKNOWN.
			sendError(Result.ERROR_UNKNOWN);
		}
	}

	/**
	 * バージョンチェック
	 * バージョンチェック
	 */
	private void checkVersion() {
		requestCheckVersion(new AuInitialSettingManagerBase.CheckVersionCallback() {

			@Override
			public void onPostCheckVersion(AuInitialSettingResult result, LogicParameter logicParam) {
				// Maps the version check outcome onto Result: ERROR_VERSION and ERROR_SERVER both
				// become ERROR_SERVER, and any other non-success value becomes ERROR_UNKNOWN.
				switch (result) {
					case SUCCESS:
						checkParam();
						return;
					case ERROR_VERSION:
					case ERROR_SERVER:
						sendError(Result.ERROR_SERVER);
						return;
					case ERROR_NETWORK:
						sendError(Result.ERROR_NETWORK);
						return;
					default:
						sendError(Result.ERROR_UNKNOWN);
						return;
				}
			}
		});
	}

	/**
	 * 入力チェック
	 */
	private void checkParam() {

		// キーワードが未設定 or 名称が規定文字数を超えた場合
		if (!validateKeyWord(mKeyword)) {
			sendError(Result.ERROR_PARAM);
			return;
		}

		// 無制限か否かが未設定の場合
		if (mUnlimitedFlg == null) {
			sendError(Result.ERROR_PARAM);
			return;
		}

		checkDataSaver();
	}

	/**
	 * カスタムのBoolean型Valueオブジェクト取得
	 *
	 * @param intent
	 * @return
	 */
	protected Boolean getBooleanObj(final Intent intent) {
		// Returns a Boolean object so that "not given" (null) stays distinct from false. Because
		// bundle.get is used with an instanceof test, a value of another type, such as the String
		// "true", yields null instead of being converted.
		if (intent == null) {
			return null;
		}

		final Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return null;
		}
		final Object object = bundle.get(KEY_UNLIMITED_FLG);
		if (object == null) {
			return null;
		}

		if (object instanceof Boolean) {
			return ((Boolean) object).booleanValue();
		} else {
			return null;
		}
	}

	/**
	 * データセーバーチェック
	 */
	private void checkDataSaver(){
		// The request is diverted only when data saver is on and WiFi is not in use; otherwise it
		// goes straight on to checkAuth.
		if(DataSaverUtil.isUsingDataSaverNotUsingWiFi(mContext.getApplicationContext())){
			datasaverEnable();
		}
		else{
			checkAuth();
		}
	}

	/**
	 * データセーバチェック
	 */
	private void datasaverEnable(){
		// On API level Q and above, the error is sent at once and a notification is posted, and no
		// receiver is registered. Below Q, the receiver is registered before the activity starts,
		// so the broadcast sent when the dialog closes cannot arrive unheard.
		if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT){
			sendError(Result.ERROR_NETWORK);
			DataSaverUtil.notifyDataSaverEnable(mContext);
		} else {
			setDatasaverEnableBroadcastReceiver();
			// The filter action passed here must equal the one in
			// setDatasaverEnableBroadcastReceiver, or the dialog's reply would never reach the
			// callback.
			Intent intent = ActivityDataSaverEnable.createIntent(mContext.getApplicationContext(), true, "DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_BOOK_PASS_CONTENTS_LIST", mPackageName, mClassName);
			mContext.startActivity(intent);
		}
	}

	/**
	 * 設定方法のダイアログから復帰した際のBroadcastReceiverを設定
	 */
	private void setDatasaverEnableBroadcastReceiver() {
		IntentFilter filter = new IntentFilter("DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_BOOK_PASS_CONTENTS_LIST");
		mDatasaverReceiver = new DataSaverEnableDialogFinishReceiver();
		mDatasaverReceiver.setCallback(mDataSaverDialogCallback);
		LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(mDatasaverReceiver, filter);
	}

	/**
	 * Whatever map the dialog returns, the request ends with ERROR_NETWORK. The receiver is then
	 * unregistered, so each registration handles a single reply.
	 */
	private DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback mDataSaverDialogCallback = new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {
		/**
		 * データセーバー切り替え結果受信時
		 * @param result
		 */
		@Override
		public void onResult(HashMap result) {
			sendError(Result.ERROR_NETWORK);
			LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(mDatasaverReceiver);
		}
	};

	/**
	 * 権限チェック
	 */
	private void checkAuth() {
		KLog.d(TAG, "checkAuth()");
		AuthChecker checker = new AuthChecker();
		// getList runs on every callback; neither isAuth nor result is read.
		checker.isAuthorized(mContext.getApplicationContext(),
				mMarketAuthManager, new AuthChecker.AuthResultCallback() {
					@Override
					public void onResult(boolean isAuth, int result) {
						getList();
					}
				});
	}

	/**
	 * ブックパスコンテンツリスト情報取得
	 */
	private void getList() {
		KLog.d(TAG, "getList()");
		LogicParameter parma = new LogicParameter();
		parma.isSilentMode = true;

		// checkParam has already required a non-empty keyword array and a non-null flag, so on
		// this path both parameters are added.
		if (mKeyword != null && mKeyword.length != 0) {
			parma.put("keyword", mKeyword);
		}

		if (mUnlimitedFlg != null) {
			// For example, true is sent as "1" and false as "0".
			String unlimiteFlg = conversionUnlimitedFlg(mUnlimitedFlg);
			parma.put("unlimited_flg", unlimiteFlg);
		}

		// setQueue only enqueues the task with its callback; startQueue below runs it. The outcome
		// arrives in taskEndCallback or taskCancelCallback.
		mLogicManager.setQueue(
				LogicType.GET_BOOK_CONTENTS,
				new LogicCallback() {

					@Override
					public void taskEndCallback(final LogicType logicType,
							final LogicParameter parma)
							throws AppException {
						// A missing result parameter is reported as ERROR_SERVER instead of
						// building a reply.
						if (parma == null) {
							sendError(Result.ERROR_SERVER);
							return;
						}
						ArrayList<BookContents> list = (ArrayList<BookContents>) parma.get("KEY_BOOK_CONTENTS");
						Bundle bundle = createResult(list);
						sendResult(INTENT_ACTION, bundle);
					}

					@Override
					public void taskCancelCallback(final LogicType logicType,
							final LogicParameter parma) {
						// A continuable exception flag gives ERROR_NETWORK. Otherwise result code
						// 530 gives ERROR_VERSIONUP, and any other code gives ERROR_SERVER.
						Boolean isContinuableException = (Boolean) parma
								.get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
						if (isContinuableException != null && isContinuableException) {
							sendError(Result.ERROR_NETWORK);
						} else {
							if (parma.getResultCode() != 530) {
								sendError(Result.ERROR_SERVER);
							} else {
								sendError(Result.ERROR_VERSIONUP);
							}
						}
					}
				}, parma);
		mLogicManager.startQueue();
	}

	/**
	 * Market応答用データ作成
	 *
	 * @param list
	 * @return
	 */
	private Bundle createResult(final ArrayList<BookContents> list) {

		// Builds sixteen parallel arrays of list.size() entries. For example, with three items
		// each array has length 3, and productId[1] and author[1] come from the second item. An
		// empty list yields zero-length arrays with a SUCCESS state.
		int length = list.size();
		String[] productId = new String[length];
		String[] collectionName = new String[length];
		String[] contentsName = new String[length];
		String[] publisher = new String[length];
		String[] categoryName = new String[length];
		String[] genre = new String[length];
		String[] genreName = new String[length];
		String[] author = new String[length];
		String[] summary = new String[length];
		String[] destinationUrl = new String[length];
		String[] thumbnailUrl = new String[length];
		String[] series = new String[length];
		int[] unlimitedFlg = new int[length];
		int[] searchFlg = new int[length];
		String[] saleStartDate = new String[length];
		String[] saleEndDate = new String[length];

		for (int i = 0; i < length; i++) {
			BookContents value = list.get(i);

			productId[i] = value.getProductId();
			collectionName[i] = value.getCollectionName();
			contentsName[i] = value.getContentsName();
			publisher[i] = value.getPublisher();
			categoryName[i] = value.getCategoryName();
			genre[i] = value.getGenre();
			genreName[i] = value.getGenreName();
			author[i] = value.getAuthor();
			summary[i] = value.getSummary();
			destinationUrl[i] = value.getDestinationUrl();
			thumbnailUrl[i] = value.getThumbnailUrl();
			series[i] = value.getSeries();
			unlimitedFlg[i] = value.getUnlimitedFlg();
			searchFlg[i] = value.getSearchFlg();
			saleStartDate[i] = value.getSaleStartDate();
			saleEndDate[i] = value.getSaleEndDate();
		}

		Bundle data = new Bundle();
		// String arrays go through getResponseArrayValue before being stored; the two int arrays
		// are stored as built.
		data.putInt(MARKET_GET_PERSONALIZED_BOOKPASS_STATE, Result.SUCCESS.getResult());
		data.putStringArray(BOOKPASS_PRODUCT_ID, getResponseArrayValue(productId));
		data.putStringArray(BOOKPASS_COLLECTION_NAME, getResponseArrayValue(collectionName));
		data.putStringArray(BOOKPASS_CONTENTS_NAME,	getResponseArrayValue(contentsName));
		data.putStringArray(BOOKPASS_PUBLISHER, getResponseArrayValue(publisher));
		data.putStringArray(BOOKPASS_CATEGORY_NAME,	getResponseArrayValue(categoryName));
		data.putStringArray(BOOKPASS_GENRE, getResponseArrayValue(genre));
		data.putStringArray(BOOKPASS_GENRE_NAME, getResponseArrayValue(genreName));
		data.putStringArray(BOOKPASS_AUTHOR, getResponseArrayValue(author));
		data.putStringArray(BOOKPASS_SUMMARY, getResponseArrayValue(summary));
		data.putStringArray(BOOKPASS_DESTINATION_URL,getResponseArrayValue(destinationUrl));
		data.putStringArray(BOOKPASS_THUMBNAIL_URL,	getResponseArrayValue(thumbnailUrl));
		data.putStringArray(BOOKPASS_SERIES, getResponseArrayValue(series));
		data.putIntArray(BOOKPASS_UNLIMITED_FLG, unlimitedFlg);
		data.putIntArray(BOOKPASS_SEARCH_FLG, searchFlg);
		data.putStringArray(BOOKPASS_SALE_START_DATE,getResponseArrayValue(saleStartDate));
		data.putStringArray(BOOKPASS_SALE_END_DATE, getResponseArrayValue(saleEndDate));

		return data;
	}

	/**
	 * Market応答用データ作成
	 *
	 * @param result
	 * @return
	 */
	private Bundle createErrorResult(final Result result) {
		// The error reply carries only the state code and none of the BOOKPASS_ arrays.
		Bundle errorData = new Bundle();
		errorData.putInt(MARKET_GET_PERSONALIZED_BOOKPASS_STATE, result.getResult());
		return errorData;
	}

	/**
	 * エラーレスポンス送信
	 *
	 * @param result
	 */
	@Override
	protected void sendError(final Result result) {
		// The override sends errors with this class's action and state key, so error and success
		// replies reach the same receiver.
		sendResult(INTENT_ACTION, createErrorResult(result));
	}

	/**
	 * キーワードのValidateチェック
	 *
	 * @param values
	 * @return validate = true
	 */
	private boolean validateKeyWord(final String[] values) {
		// Null or empty is rejected, as are more than 10 entries, and every entry must pass
		// checkLength. For example, 11 keywords give false, and 10 keywords with one failing
		// checkLength also give false.
		if (values == null || values.length == 0) {
			return false;
		}

		if (values.length > 10) {
			return false;
		}

		for (String val : values) {
			if (!checkLength(val)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 無制限フラグを "1" / "0" のフラグ文字列に変換
	 *
	 * @param unlimitedFlg
	 * @return
	 */
	private String conversionUnlimitedFlg(boolean unlimitedFlg) {
		String flg = null;
		if (unlimitedFlg) {
			flg = "1";
		} else {
			flg = "0";
		}

		return flg;
	}
}
