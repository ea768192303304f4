/*
 * Answers a request for a personalized layout, selected by a layout type read from mIntent, by
 * broadcasting a Bundle under one fixed action. start maps the type and checks permission, then
 * checkKsl either goes straight to validation or runs a server version check first. checkParam
 * rejects an UNKNOWN type, and a data saver check then leads to a queued GET_PERSONALIZED_LAYOUT
 * logic task. The layout string from that task is returned with a SUCCESS state, and each error
 * sends only a state code. No authorization call comes before the task.
 */
package com.lanretix.market.auinitialsetting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.activity.ActivityDataSaverEnable;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;

import java.io.IOException;
import java.util.HashMap;

/**
 * パーソナライズ情報取得クラス
 *
 */
public class PersonalizedLayoutManager extends PersonalizedManagerBase {

	/** レイアウトタイプ */
	private enum LayoutType {
		/** 本番 */
		PROD(1),
		/** ステージング */
		STG(2),
		/** その他 */
		UNKNOWN(0);

		/**
		 * Request code of each type: PROD is 1, STG is 2 and UNKNOWN is 0.
		 */
		private int type;

		private LayoutType(int type) {
			this.type = type;
		}

		private int getType() {
			return type;
		}

		/**
		 * Overloads the enum's name lookup with a linear search by code. Any int other than 1 or 2
		 * maps to UNKNOWN; for example, both 5 and 0 give UNKNOWN.
		 */
		public static LayoutType valueOf(int type) {
			for (LayoutType active : LayoutType.values()) {
				if(type == active.getType()) {
					return active;
				}
			}

			return UNKNOWN;
		}
	}

	/** KEY_LAYOUT_TYPE のキー */
	private static final String KEY_LAYOUT_TYPE = "KEY_LAYOUT_TYPE";
	/** MARKET_GET_PERSONALIZED_LAYOUT_STATE のキー */
	private static final String MARKET_GET_PERSONALIZED_LAYOUT_STATE = "MARKET_GET_PERSONALIZED_LAYOUT_STATE";
	/** MARKET_PERSONALIZED_LAYOUT のキー */
	private static final String MARKET_PERSONALIZED_LAYOUT = "MARKET_PERSONALIZED_LAYOUT";

	private static final String INTENT_ACTION = "com.lanretix.market.auinitialsetting.personalizedpattern.result";
	private static final String TAG = "PersonalizedLayoutManager";
	private LayoutType mLayoutType = null;
	private DataSaverEnableDialogFinishReceiver mDatasaverReceiver = null;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public PersonalizedLayoutManager(Context context) {
		super(context);
	}


	/**
	 * パーソナライズ情報取得
	 * 処理の開始
	 */
	@Override
	public void start() {
		KLog.d(TAG, "start()");
		if (mIntent == null) {
			sendError(Result.ERROR_UNKNOWN);
			return;
		}

		// A missing extra defaults to 0, which maps to UNKNOWN. It is rejected later by
		// checkParam, after the permission and version checks.
		mLayoutType = LayoutType.valueOf(mIntent.getIntExtra(KEY_LAYOUT_TYPE, 0));
		KLog.d(TAG, "MARKET_LAYOUT_TYPE:" + mLayoutType.getType());

		if(!checkPermissionGranted()) {
			sendError(Result.ERROR_PERMISSION);
			return;
		}

		checkKsl();
	}

	private void checkKsl(){
		try {
			// Short-circuit: checkCpKeyAndCpSecret runs only when checkKslFile is true. Otherwise
			// the version check must succeed before checkParam, and an IOException ends the
			// request as ERROR_UNKNOWN.
			if (checkKslFile() && checkCpKeyAndCpSecret(mContext)) {
				checkParam();
			} else {
				checkVersion();
			}
		} catch (IOException e) {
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
				// ERROR_VERSION and ERROR_SERVER both become ERROR_SERVER, and any other
				// non-success value becomes ERROR_UNKNOWN.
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
		if(mLayoutType == LayoutType.UNKNOWN) {
			sendError(Result.ERROR_PARAM);
		}
		else {
			checkDataSaver();
		}
	}

	/**
	 * データセーバーチェック
	 */
	private void checkDataSaver(){
		if(DataSaverUtil.isUsingDataSaverNotUsingWiFi(mContext.getApplicationContext())){
			datasaverEnable();
		}
		else{
			getLayout();
		}
	}

	/**
	 * データセーバチェック
	 */
	private void datasaverEnable(){
		// On Q and above, the error is sent and a notification is posted with no receiver. Below
		// Q, the receiver is registered before the activity starts so the dialog's closing
		// broadcast is not missed.
		if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT){
			sendError(Result.ERROR_NETWORK);
			DataSaverUtil.notifyDataSaverEnable(mContext);
		} else {
			setDatasaverEnableBroadcastReceiver();
			Intent intent = ActivityDataSaverEnable.createIntent(mContext.getApplicationContext(), true, "DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_LAYOUT", mPackageName, mClassName);
			mContext.startActivity(intent);
		}
	}

	/**
	 * 設定方法のダイアログから復帰した際のBroadcastReceiverを設定
	 */
	private void setDatasaverEnableBroadcastReceiver() {
		// This action must match the one passed to ActivityDataSaverEnable.createIntent in
		// datasaverEnable.
		IntentFilter filter = new IntentFilter("DATA_SAVER_FILTER_AU_INITIAL_SETTING_PERSONALIZED_LAYOUT");
		mDatasaverReceiver = new DataSaverEnableDialogFinishReceiver();
		mDatasaverReceiver.setCallback(mDataSaverDialogCallback);
		LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(mDatasaverReceiver, filter);
	}

	/**
	 * The request always ends as ERROR_NETWORK after the dialog. Unregistering limits each
	 * registration to a single reply.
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
	 * パーソナライズ情報取得
	 */
	private void getLayout() {
		KLog.d(TAG, "getLayout()");
		LogicParameter parma = new LogicParameter();
		parma.isSilentMode = true;

		// Maps PROD to "1" and STG to "2". UNKNOWN was already rejected in checkParam, so on this
		// path layout_type is always set.
		switch (mLayoutType) {
		case PROD:
			parma.put("layout_type", "1");
			break;
		case STG:
			parma.put("layout_type", "2");
			break;
		default:
			break;
		}

		mLogicManager.setQueue(
				LogicType.GET_PERSONALIZED_LAYOUT,
				new LogicCallback() {
					@Override
					public void taskCancelCallback(final LogicType logicType,
							final LogicParameter parma) {
						// A continuable exception flag gives ERROR_NETWORK. Otherwise result code
						// 530 gives ERROR_VERSIONUP, and any other code gives ERROR_SERVER.
						Boolean isContinuableException = (Boolean) parma.get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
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

					@Override
					public void taskEndCallback(final LogicType logicType,
							final LogicParameter parma)
							throws AppException {
						if(parma == null) {
							sendError(Result.ERROR_SERVER);
							return;
						}
						// If KEY_LAYOUT is absent, the cast yields null, and the reply carries a
						// null layout with a SUCCESS state.
						String layout = (String) parma.get("KEY_LAYOUT");
						Bundle bundle = createResult(layout);
						sendResult(INTENT_ACTION, bundle);
					}
				}, parma);
		mLogicManager.startQueue();
	}

	/**
	 * Market応答用データ作成
	 *
	 * @param layout
	 * @return
	 */
	private Bundle createResult(final String layout) {
		Bundle data = new Bundle();
		data.putInt(MARKET_GET_PERSONALIZED_LAYOUT_STATE, Result.SUCCESS.getResult());
		data.putString(MARKET_PERSONALIZED_LAYOUT, layout);
		return data;
	}

	/**
	 * Market応答用データ作成
	 *
	 * @param result
	 * @return
	 */
	private Bundle createErrorResult(final Result result) {
		// The error reply holds only the state code, with no MARKET_PERSONALIZED_LAYOUT entry.
		Bundle errorData = new Bundle();
		errorData.putInt(MARKET_GET_PERSONALIZED_LAYOUT_STATE, result.getResult());
		return errorData;
	}

	/**
	 * エラーレスポンス送信
	 *
	 * @param result
	 */
	@Override
	protected void sendError(final Result result) {
		sendResult(INTENT_ACTION, createErrorResult(result));
	}
}
