/*
 * Shared base for the market screens, built on ActivityCore, that owns the common header, footer,
 * search bar and sort dialog and routes authentication errors to dialogs. One of four header
 * layouts is shown at a time through setHeader, and mHeader plus the cached action-bar
 * visibilities let onConfigurationChanged rebuild the layout, move the old base_root children into
 * the new one and restore the header, search list and full-screen login or M-Pay views. Auth
 * failures from several entry points (listeners, onDialogHandler, showMarketAuthErrorDialog) are
 * mapped from result codes to dialogs, with one automatic re-authentication on the AST path. A
 * flag set in startActivity and cleared in onResumeActivityBase drops repeat launches until this
 * screen resumes again.
 */
package com.lanretix.market.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogBase;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogErrorForPassword;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogWebBase;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.AppLogNotificationCallBack;
import com.lanretix.market.ui.AppLogNotificationManager;
import com.lanretix.market.ui.BuContractStatusCallBack;
import com.lanretix.market.ui.BuContractStatusManager;
import com.lanretix.market.ui.MultiPayManager;
import com.lanretix.market.ui.OnSortSelectListener;
import com.lanretix.market.ui.PasswordAuthView;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.ui.SearchListManager;
import com.lanretix.market.ui.TwoStepCertificationManager;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.Constants;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KLayoutUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XResult;

import java.util.ArrayList;
import java.util.List;

/**
 * アプリのActivityとして共通の処理をまとめたベースクラス
 * Activityは基本的に全てこのクラスを継承しておく。
 * Activityで共通の処理を行っているが、継承をしていないActivityに関しては、
 * 該当処理を個々のActivityで実装すること。
 */
public abstract class ActivityBase extends ActivityCore implements DownloadUtil.DownloadHandler
{
	/**
	 * Id for the legacy showDialog API: onCreateDialog builds the sort dialog for it once and
	 * onPrepareDialog resets its checked row before each display.
	 */
	private static final int ID_SORT_DIALOG = 1;
	/**
	 * Preference flag shared by both sort hints; it reads 0 by default, and once set to
	 * CHECKED_SORT_HINT neither hint is shown again.
	 */
	private static final String PREFERENCE_KEY_SORT_HINT = "PREFERENCE_KEY_SORT_HINT";
	private static final int CHECKED_SORT_HINT = 1;

	/**
	 * Created lazily by the search listeners or by initBase, and replaced with a new instance in
	 * searchPreferenceExtend after every configuration change.
	 */
	private SearchListManager mSearchListManager = null;
	/**
	 * Text of the search-result box, saved in onConfigurationChanged only while
	 * HEADER_SEARCH_RESULT is showing, and written back by searchPreferenceExtend after the
	 * rebuild.
	 */
	String searchBarResultText = null;

	private List<Integer> leftEdgeViewsID = null;

	/**
	 * setHeader shows exactly one header layout per value and hides the other three.
	 */
	public static enum HEADER_TYPE
	{
		HEADER_ACTION,
		HEADER_SEARCH,
		HEADER_SEARCH_RESULT,
		HEADER_372,
	}

	/**
	 * 初期表示するヘッダのタイプを返す
	 */
	public HEADER_TYPE getInitialHeaderType()
	{
		return HEADER_TYPE.HEADER_ACTION;
	}

	/**
	 * Last header passed to setHeader; goBack, the search-result sort hint and the rebuild after a
	 * configuration change all branch on it.
	 */
	private HEADER_TYPE mHeader = HEADER_TYPE.HEADER_ACTION;
	/**
	 * Cached action-bar state, kept so setCurrenetHeader can reapply it to the views rebuilt after
	 * a configuration change; all start hidden with an empty title.
	 */
	private int mActionHeaderVisibility = View.GONE;
	private int mLogoVisibility = View.GONE;
	private int mTitleVisibility = View.GONE;
	private int mSortVisibility = View.GONE;
	private int mSearchVisibility = View.GONE;
	private String mHeaderTitle = "";

	private DialogCallback mTmpDialogCallback;

	/**
	 * ソート用ダイアログで選択された項目
	 */
	private int sortDlgItemsResult = 0;

	/**
	 * ソート用ダイアログで直前に選択されていた項目
	 */
	private int sortDlgItemOld = 0;

	/**
	 * アプリ一覧のソート項目が選択されたかを示すフラグ。
	 * (選択したが確定ボタンを押さずにダイアログを閉じる場合も選択されたと見なす)
	 */
	private boolean isAppListSortItemSelected = false;

	/**
	 * 重要なお知らせダイアログのコールバック
	 */
	private DialogCallback mShowImportantInfoDialog = null;

	/**
	 * Set by startActivity and cleared in onResumeActivityBase, so while it is true further
	 * startActivity calls are ignored.
	 */
	private boolean isCallNextActivity = false;

	private boolean isFirstConfChange = true;

	/**
	 * 認証エラーリカバリーリスナー
	 */
	private final MarketAuthManager.MarketAuthListener mRecoverAuthErrorListener = new MarketAuthManager.MarketAuthListener()
	{
		// A successful re-authentication replays the logic requests that were queued for retry.
		@Override
		public void onSuccess()
		{
			logicManager.retryQueue();
		}

		@Override
		public void onError(final LogicType errorType, final int errorCode, final LogicParameter parameter)
		{
			// Dropping the queue and clearing the retry flag lets the next auth error start a
			// fresh single retry in recoverAuthError.
			logicManager.removeAllRetryQueue();
			isRetryMarketAuthError = false;
			// The dialog is posted to the current thread's looper so it opens after this callback
			// has returned.
			Handler handler = new Handler(Looper.myLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Codes not listed here show nothing; 533 uses the failing request's progress
					// mode and its cancel flag, unlike reloadMarketAuth which passes fixed values.
					if (4 == errorCode)
					{
						errorProcess(new CriticalException());
					}
					else if (533 == errorCode)
					{
						showSetAuoneIdAuthErrorDialog(getAuthErrorId(errorType, parameter), getProgressMode(errorType), parameter.isCancelMode);
					}
					else if (536 == errorCode)
					{
						showCocoaCannotAuthErrorDialog(null);
					}
					else if (534 == errorCode)
					{
						showAuthErrorDialog(null);
					}
					else if (567 == errorCode)
					{
						showIdLimitOverDialog(null);
					}
					else if (578 == errorCode || 579 == errorCode)
					{
						showPasswordErrorDialog(errorCode);
					}
					else if (589 == errorCode)
					{
						showDeisyLockError(null);
					}
				}
			});
		}
	};

	/**
	 * 検索バー書き込みイベント処理
	 */
	public View.OnTouchListener mTextBoxOnTouchListener = new View.OnTouchListener()
	{
		// ACTION_UP opens the search list and returns false so the EditText still receives the
		// release; every other action, ACTION_DOWN included, is consumed here.
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_UP:
				{
					// Same lazy creation as the search button, so a tap works even if initBase has
					// not created the manager.
					if (null == mSearchListManager)
					{
						mSearchListManager = new SearchListManager(ActivityBase.this, logicManager);
					}
					mSearchListManager.start();
					return false;
				}
			}
			return true;
		}
	};

	/**
	 * 検索ボタンが押された際に呼ばれる。検索リストを表示する。
	 */
	private View.OnClickListener mSearchButttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (null == mSearchListManager)
			{
				mSearchListManager = new SearchListManager(ActivityBase.this, logicManager);
			}
			mSearchListManager.start();
		}
	};

	/**
	 * 検索実行ボタンが押された際に呼ばれる。検索を開始する。
	 */
	private View.OnClickListener mSearchProcessButttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			mSearchListManager.startSearch();
		}
	};

	/**
	 * ソートボタンが押された際に呼ばれる。
	 */
	private View.OnClickListener mSortButttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The first call creates the dialog through onCreateDialog; every call runs
			// onPrepareDialog first.
			showDialog(ID_SORT_DIALOG);
		}
	};

	/**
	 * ソートヒントを閉じるボタンを押した時の処理
	 */
	private View.OnClickListener mInVisibleSortHintButtonClickListner = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Maps each close button to the hint it belongs to; clicks from any other view are
			// ignored.
			int mainSortId;
			switch (view.getId())
			{
				case R.id.main_invisible_sorthint:
					mainSortId = R.id.main_sorthint;
					break;

				case R.id.main_invisible_sorthint_search:
					mainSortId = R.id.main_sorthint_search;
					break;

				default:
					return;
			}

			LinearLayout sortHintLayout = (LinearLayout) findViewById(mainSortId);
			// Hides the hint for this layout only; the preference was already set when the hint
			// was shown.
			sortHintLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * ソート用ダイアログのリスナー 処理内容：ダイアログボックス中のリスト選択
	 */
	private DialogInterface.OnClickListener mSortDialogClickListener = new DialogInterface.OnClickListener()
	{
		// On the first tap since the last OK, the confirmed item is saved to sortDlgItemOld for
		// rollback. Example: confirmed 2, user taps 4 then 1: old stays 2 and result becomes 1; if
		// the dialog is closed without OK, onPrepareDialog re-checks 2 and sets the result back to
		// 2.
		@Override
		public void onClick(DialogInterface dialog, int item)
		{
			if (!isAppListSortItemSelected)
			{
				sortDlgItemOld = sortDlgItemsResult;
			}
			sortDlgItemsResult = item;
			isAppListSortItemSelected = true;
		}
	};

	/**
	 * ソートイベントのリスナー
	 */
	private OnSortSelectListener listener = null;

	/**
	 * ソート用ダイアログのリスナー 処理内容：ダイアログボックス中のOKボタン選択
	 */
	private DialogInterface.OnClickListener mSortDialogOkClickListener = new DialogInterface.OnClickListener()
	{
		// Reports the pending choice to the listener and clears the selection flag, so the next
		// tap records this choice as the new baseline.
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (listener != null)
			{
				listener.OnSortSelectedItem(sortDlgItemsResult);
			}
			isAppListSortItemSelected = false;
			dialog.dismiss();
		}
	};

	// 以下、ログ情報取得/設定処理関連

	/**
	 * 入会していないユーザがログ設定ダイアログを表示させようとする場合に利用
	 */
	private DialogCallback mLogBuLimitedCallback = new DialogCallback()
	{
		@Override
		public void dialogEvent(DIALOG_URGE dialogUrge,DialogParameter dialogParameter)
		{
			finish();
		}
	};

	/**
	 * ログ設定ボタン押下時の認証結果リスナー
	 */
	private AuthChecker.AuthListener mLogSettingListener = new AuthChecker.AuthListener()
	{

		// Chain: AuthChecker passes, then contract status is fetched, then the log dialog is
		// shown; a nonzero status result finishes the screen.
		@Override
		public void onSuccess()
		{
			requestBuContractStatus(new BuContractStatusCallBack()
			{

				@Override
				public void buContractStatusCallback(LogicParameter logicParam)
				{
					if(0 == logicParam.getResultCode())
					{
						// Each flag is true only for the exact string "1"; a null or any other
						// value reads as false.
						boolean isBuContract = "1".equals(logicParam.get("bu_flg"));
						boolean isLog = "1".equals(logicParam.get("app_log_flg"));
						showLogSettingDialog(isBuContract,isLog);
					}
					else
					{
						finish();
					}
				}
			});
		}

		/**
		 * ログ設定表示
		 * @param isBuContract
		 * @param isLog
		 */
		private void showLogSettingDialog(boolean isBuContract,boolean isLog)
		{
			DialogManager dlg = DialogManager.getInstance();
			AppLogNotificationManager appLogNotification = new AppLogNotificationManager(ActivityBase.this, dlg, logicManager, marketAuthManager);
			appLogNotification.setCallBackListener(mLogSettingCallback);
			// Contract holders get the usage request, while others see the limited dialog, whose
			// callback finishes the screen.
			if(isBuContract)
			{
				appLogNotification.requestAppLogUsage();
			}
			else
			{
				appLogNotification.showLogMemberLimitedDialog(mLogBuLimitedCallback);
			}
		}

		@Override
		public void onError(AuthChecker.ErrorType error, int errorCode)
		{
			finish();
		}
	};

	/**
	 * Result 0 with result code 533 leads to the attach-app dialog and 534 to the auth-error
	 * dialog; any other code under result 0 leaves the screen open, while a nonzero result or a
	 * null parameter finishes it.
	 */
	private AppLogNotificationCallBack mLogSettingCallback = new AppLogNotificationCallBack()
	{
		@Override
		public void appLogNotificationCallback(int result, LogicParameter logicParam)
		{
			if(0 == result)
			{
				if(null == logicParam)
				{
					finish();
					return;
				}

				if(533 == logicParam.getResultCode())
				{
					// 認証に問題がある場合
					final DialogManager dlg = DialogManager.getInstance();
					DialogAtatchApp.DialogParameterForAttatchApp dlgParam = new DialogAtatchApp.DialogParameterForAttatchApp(true);
					dlg.showDialog(DialogType.OPEN_ATTATCH_APP, new DialogCallback()
					{
						@Override
						public void dialogEvent(DIALOG_URGE dialogUrge,DialogParameter dialogParameter)
						{
							// Only the mash-up choice opens the authentication screen; both its
							// outcomes and every other choice end in finish().
							if(DIALOG_URGE.DIALOG_URGE_MASH_UP == dialogUrge)
							{
								AuthChecker authChecker = new AuthChecker();
								authChecker.showAuthenticationScreen(ActivityBase.this, marketAuthManager, dlg, new AuthChecker.AuthListener()
								{
									@Override
									public void onSuccess()
									{
										finish();
									}

									@Override
									public void onError(AuthChecker.ErrorType error, int errorCode)
									{
										finish();
									}
								});
							}
							else
							{
								finish();
							}
						}
					}, dlgParam);
				}
				else if(534 == logicParam.getResultCode())
				{
					// Captcha認証画面を開く
					DialogManager dlg = DialogManager.getInstance();
					dlg.showDialog(DialogType.AUTH_ERROR, new DialogCallback()
					{
						@Override
						public void dialogEvent(DIALOG_URGE dialogUrge,DialogParameter dialogParameter)
						{
							if(DIALOG_URGE.DIALOG_URGE_FINISH == dialogUrge)
							{
								// Only the FINISH choice opens the captcha URL from DataManager;
								// the screen finishes in every case.
								Uri	uri = Uri.parse(DataManager.getInstance().getCaptchaAuthUrl());
								final Intent	intent = new Intent(Intent.ACTION_VIEW, uri);
								// NEW_TASK lets the viewer start in its own task, and NO_HISTORY
								// keeps it off the back stack once the user leaves it.
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
							finish();
						}
					}, null);
				}
			}
			else
			{
				finish();
			}
		}
	};

	// 以上、ログ情報取得/設定処理関連

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// initBase dereferences each view it looks up, so a layout holding those ids must already
		// be set when it runs.
		initBase();
	}

	@Override
	public void startPreDownloading()
	{

	}

	@Override
	public void endPreDownloading()
	{

	}

	/**
	 * DownloadUtil reaches this screen through this callback; the other download callbacks do
	 * nothing here.
	 */
	@Override
	public Activity onGetActivity()
	{
		return this;
	}

	@Override
	public void finishDownloadProcess()
	{

	}

	/**
	 * Marks a plain finish as RESULT_OK, so a caller that used startActivityForResult sees OK on
	 * back or error exits too.
	 */
	@Override
	public void finish()
	{
		setResult(RESULT_OK);
		super.finish();
	}

	/**
	 * Calls super.finish rather than finish(), which would reset the result to RESULT_OK and drop
	 * the intent.
	 */
	protected void finish(Intent intent)
	{
		setResult(RESULT_OK, intent);
		super.finish();
	}

	protected void finish(int resultCode, Intent intent)
	{
		// A null intent sets only the code, so no data is returned to the caller.
		if(null == intent)
		{
			setResult(resultCode);
		}
		else
		{
			setResult(resultCode, intent);
		}
		super.finish();
	}

	/**
	 * ベースクラス用の初期化処理を行う。
	 */
	private void initBase()
	{
		ImageView btnSort = (ImageView) this.findViewById(R.id.action_bar_sort_button);
		ImageView btnSearchResultSort = (ImageView) this.findViewById(R.id.search_result_bar_sort_button);
		ImageView btnSearch = (ImageView) this.findViewById(R.id.action_bar_search_button);
		ImageView btnSearchStart = (ImageView) this.findViewById(R.id.search_bar_search_button);
		ImageView btnInvisibleSortHint = (ImageView) this.findViewById(R.id.main_invisible_sorthint);
		ImageView btnInvisibleSortHintSearch = (ImageView) this.findViewById(R.id.main_invisible_sorthint_search);

		// Both sort buttons open the same dialog and both hint close buttons share one listener
		// that tells them apart by view id.
		btnSort.setOnClickListener(mSortButttonClickListener);
		btnSearchResultSort.setOnClickListener(mSortButttonClickListener);
		btnSearch.setOnClickListener(mSearchButttonClickListener);
		btnSearchStart.setOnClickListener(mSearchProcessButttonClickListener);
		btnInvisibleSortHint.setOnClickListener(mInVisibleSortHintButtonClickListner);
		btnInvisibleSortHintSearch.setOnClickListener(mInVisibleSortHintButtonClickListner);

		EditText searchBarTextBox = (EditText)findViewById(R.id.search_result_bar_textbox);
		searchBarTextBox.setOnTouchListener(mTextBoxOnTouchListener);

		// An existing manager is kept here; after a configuration change searchPreferenceExtend
		// replaces it.
		if (null == mSearchListManager)
		{
			mSearchListManager = new SearchListManager(ActivityBase.this, logicManager);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Order matters: save search text, detach base_root children, fetch the overlay views,
		// rebuild and rebind, reattach children, then restore header, search list and overlays.
		super.onConfigurationChanged(newConfig);

		KLog.d(ActivityBase.class.getCanonicalName(), "onConfigrationChanged()");
		if (DataManager.getInstance().isTwoStepCertificationVisible())
		{
			/* 二段階認証ダイアログ表示中の場合 */
			TwoStepCertificationManager.onConfigurationChanged(newConfig);
		}

		/* 検索枠にテキストが残っている場合は文字列を保持 */
		if (HEADER_TYPE.HEADER_SEARCH_RESULT == mHeader)
		{
			EditText editText = (EditText) findViewById(R.id.search_result_bar_textbox);
			// Guards the copy; toString() is only called on a non-null text.
			if (null != editText.getText())
			{
				searchBarResultText = editText.getText().toString();
			}
		}

		// 子ビューの取得
		ViewGroup oldBaseRoot = (ViewGroup) findViewById(R.id.base_root);
		ArrayList<View> oldBaseRootChildren = new ArrayList<View>();
		for (int cnt = 0; cnt < oldBaseRoot.getChildCount(); cnt++)
		{
			oldBaseRootChildren.add(oldBaseRoot.getChildAt(cnt));
		}
		// Detaching first lets the same views be added to the new base_root, since Android refuses
		// to add a view that still has a parent.
		oldBaseRoot.removeAllViewsInLayout();

		// ログイン画面の取得
		PasswordAuthView passwordAuthView = PasswordAuthViewManager.getOldPasswordAuthView(this);

		//M-Pay認証画面の取得
		ViewGroup multipayRootView;
		multipayRootView = MultiPayManager.getMultipayRootView(this);

		KLayoutUtil.cleanUpContentView((ViewGroup) findViewById(R.id.main_layout));

		reCreateMainView();

		initBase();

		// 子ビューを戻す
		ViewGroup newBaseRoot = (ViewGroup) findViewById(R.id.base_root);
		// The new base_root is emptied first so it ends up holding only the views moved over from
		// the old one.
		newBaseRoot.removeAllViewsInLayout();
		for(View view : oldBaseRootChildren)
		{
			newBaseRoot.addView(view);
		}

		// reCreateMainView has just reset the header visibility to getHeaderVisibility(); this
		// reapplies mHeader and the cached logo, title, sort and search settings.
		setCurrenetHeader();

		// Runs after the header is restored because it checks mHeader and writes into the rebuilt
		// search box.
		searchPreferenceExtend();

		if (null != passwordAuthView)
		{
			PasswordAuthViewManager.startUpConfiguration(this, passwordAuthView);
		}

		if (null != multipayRootView)
		{
			MultiPayManager.onConfigurationChangedMultipayWebView(this, multipayRootView);
		}

		// サブクラスでの後処理
		onConfigurationChangedAfterMain();

		// ウォレットアプリのレイアウトを設定
		if(getClass() == ActivityDetail.class)
		{
			ActivityDetail activity = (ActivityDetail)this;
			if(activity.isWalletMode())
			{
				setVisibilityTabButtons(View.GONE);
			}
		}
		else if(getClass() == ActivityPackAppList.class)
		{
			ActivityPackAppList activity = (ActivityPackAppList)this;
			if(activity.isWalletMode())
			{
				setVisibilityTabButtons(View.GONE);
			}
		}
		else if(getClass() == ActivityServicesApp.class)
		{
			setVisibilityTabButtons(View.GONE);
		}

		// Login and M-Pay views take the full screen, so they override the tab and header settings
		// made above.
		if (PasswordAuthViewManager.hasPasswordAuthView(this))
		{
			// ログイン画面は常にフルスクリーンのため
			setVisibilityTabButtons(View.GONE);
			setActionHeaderVisibility(View.GONE);
		}
		else if (MultiPayManager.hasMultipayRootView(this))
		{
			// M-Pay認証は常にフルスクリーンのため
			setVisibilityTabButtons(View.GONE);
			setActionHeaderVisibility(View.GONE);
		}
	}

	/**
	 * Subclass hook, called after views, header and overlays are restored but before the wallet
	 * and full-screen visibility adjustments.
	 */
	public void onConfigurationChangedAfterMain()
	{
		// オーバーライドして使用
	}

	/**
	 * startActivityForResultを呼び出してActivityを起動します。
	 * @param intent
	 * @param requestCode
	 */
	protected void startMarketActivityForResult(Intent intent, int requestCode)
	{
		// Goes straight to startActivityForResult, so the isCallNextActivity guard in
		// startActivity does not apply to it.
		startActivityForResult(intent, requestCode);
	}

	/**
	 * オプションメニューを生成する。 親クラスのメソッドをオーバーライドしています
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.topmenusimple, menu);
		return true;
	}

	/**
	 * Activityにオプションアイテムが選択された時の処理を通知。 親クラスのメソッドをオーバーライドしています
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// キーボード表示中はキーボードを閉じる
		if(getCurrentFocus() != null)
		{
			// The keyboard is closed before any menu item is handled.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		switch (item.getItemId())
		{
			// ヘルプ
			case R.id.menu_help:
			{
				Intent intent =  new Intent(getApplicationContext(), ActivityHelp.class);
				// Selecting help on the help screen does nothing but still reports the item
				// handled.
				if(this instanceof ActivityHelp)
				{
					return true;
				}

				this.startMarketActivity(intent);

				// After opening help, the search list is hidden and the action header restored, so
				// this screen is in its plain state on return.
				ListView listView = (ListView) findViewById(R.id.search_list);
				listView.setVisibility(View.GONE);

				setHeader(HEADER_TYPE.HEADER_ACTION);

				break;
			}
		}

		// Every item, handled or not, is reported as consumed.
		return true;
	}

	/**
	 * メニューが開かれる時のイベント
	 * @param menu 画面に表示されるメニュー
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false keeps the options menu from being shown while is372() is true.
		if(is372())
		{
			return false;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Re-registers this screen with the dialog manager, since the finished activity may have
		// been the one registered.
		dialogManager.setActivity(this);

		// サービス・アプリ利用設定画面から戻った場合
		if(Constants.REQUEST_CODE_SERVICES_APP == requestCode)
		{
			// The extra is set by showServicesAppLnk; when true, the important-info dialog is
			// reopened with the callback saved by showImportantInfoDialog.
			if(null != data && data.getBooleanExtra("KEY_FROM_LINK_DIALOG", false))
			{
				showImportantInfoDialog(false, mShowImportantInfoDialog);
			}
		}
	}

	/**
	 * Base value false; when it returns true the options menu is suppressed.
	 */
	public boolean is372()
	{
		return false;
	}

	public void setHeader(HEADER_TYPE headerType)
	{
		// All four header views must be in the layout; none of them is null-checked.
		final View actionHeader = findViewById(R.id.action_bar_layout);
		final View searchHeader = findViewById(R.id.search_bar_layout);
		final View searchResultHeader = findViewById(R.id.search_result_bar_layout);
		final View header372Layout = findViewById(R.id.header_372_layout);

		switch (headerType)
		{
			case HEADER_ACTION:
				actionHeader.setVisibility(View.VISIBLE);
				searchHeader.setVisibility(View.GONE);
				searchResultHeader.setVisibility(View.GONE);
				header372Layout.setVisibility(View.GONE);
				break;
			case HEADER_SEARCH:
				actionHeader.setVisibility(View.GONE);
				searchHeader.setVisibility(View.VISIBLE);
				searchResultHeader.setVisibility(View.GONE);
				header372Layout.setVisibility(View.GONE);
				break;
			case HEADER_SEARCH_RESULT:
				actionHeader.setVisibility(View.GONE);
				searchHeader.setVisibility(View.GONE);
				searchResultHeader.setVisibility(View.VISIBLE);
				header372Layout.setVisibility(View.GONE);
				break;
			case HEADER_372:
				actionHeader.setVisibility(View.GONE);
				searchHeader.setVisibility(View.GONE);
				searchResultHeader.setVisibility(View.GONE);
				header372Layout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}

		// Recorded after switching so goBack, the sort hint and configuration restore see the
		// header currently shown.
		mHeader = headerType;
	}

	/**
	 * 372ヘッダのラベルを変更する。
	 * @param headerLabelResId
	 */
	public void changeHeaderLabel(int headerLabelResId)
	{
		// Switches to the 372 header before setting its label image.
		setHeader(HEADER_TYPE.HEADER_372);

		ImageView headerLabel = (ImageView)findViewById(R.id.header_label);
		headerLabel.setBackgroundResource(headerLabelResId);
	}

	private void setCurrenetHeader()
	{
		setHeader(mHeader);
		// mActionHeaderVisibility already holds getHeaderVisibility() here; only when it is not
		// GONE are the cached item states reapplied, each view being null-checked.
		if(View.GONE == mActionHeaderVisibility)
		{
			FrameLayout actionHeader = (FrameLayout) findViewById(R.id.main_action_header);
			actionHeader.setVisibility(mActionHeaderVisibility);
		}
		else
		{
			ImageView logo = (ImageView)findViewById(R.id.action_bar_title_logo);
			TextView title = (TextView)findViewById(R.id.action_bar_titleText);
			ImageView sort = (ImageView)findViewById(R.id.action_bar_sort_button);
			ImageView search = (ImageView)findViewById(R.id.action_bar_search_button);
			if(null != logo)
			{
				logo.setVisibility(mLogoVisibility);
			}

			if(null != title)
			{
				title.setVisibility(mTitleVisibility);
				title.setText(mHeaderTitle);
			}

			if(null != sort)
			{
				sort.setVisibility(mSortVisibility);
			}

			if(null != search)
			{
				search.setVisibility(mSearchVisibility);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected DialogManagerBase getDialogManagerInstance()
	{
		return DialogManager.getInstance();
	}

	/**
	 * レイアウトを設定し、ヘッダ、タブボタンの表示とデフォルトアクションを設定する。
	 */
	@Override
	public void setContentView(int resId)
	{
		// Each layout set here gets the subclass header and tab visibility and the default footer
		// and header handlers, so those views must be in the layout.
		super.setContentView(resId);
		setActionHeaderVisibility(getHeaderVisibility());
		setVisibilityTabButtons(getTabVisibility());

		setDefaultActions();
	}

	/**
	 * recreateのタイミングで再設定されるヘッダ／フッタ
	 */
	@Override
	protected void reCreateMainView()
	{
		// Same setup as setContentView, repeated for the rebuilt main view after a configuration
		// change.
		super.reCreateMainView();
		setActionHeaderVisibility(getHeaderVisibility());
		setVisibilityTabButtons(getTabVisibility());

		setDefaultActions();
	}

	/**
	 * Base value hides the action header; subclasses override it.
	 */
	protected int getHeaderVisibility()
	{
		return View.GONE;
	}

	protected int getTabVisibility()
	{
		return View.GONE;
	}

	public int getActionHeaderVisibility()
	{
		return mActionHeaderVisibility;
	}

	/**
	 * フッタービジビリティの取得
	 * @return フッターのビジビリティ
	 */
	public int getFooterVisibility()
	{
		View view = findViewById(R.id.main_tab_buttons);
		if(null != view)
		{
			return view.getVisibility();
		}
		return View.GONE;
	}

	/**
	 * IMEを閉じる。
	 */
	public void closeIme()
	{
		// Does nothing until a search list manager exists.
		if(null != mSearchListManager)
		{
			mSearchListManager.closeIme();
		}
	}

	public void setActionHeaderVisibility(int visibility)
	{
		// The hint check uses the sort button's current visibility, not the value passed in here.
		checkActionBarSortHintVisibility();

		FrameLayout actionHeader = (FrameLayout) findViewById(R.id.main_action_header);
		actionHeader.setVisibility(visibility);
		mActionHeaderVisibility = visibility;
	}

	/**
	 * ActionBarの各項目の表示を設定する。
	 */
	public void setActionBarItemVisibility(int logoVisibilty,
										   int titleVisibility,
										   int sortButtonVisibility,
										   int searchButtonVisibility)
	{
		// ActionBarが隠されていた場合に使用する
		setActionHeaderVisibility(View.VISIBLE);

		ImageView logoView= (ImageView)findViewById(R.id.action_bar_title_logo);
		logoView.setVisibility(logoVisibilty);
		mLogoVisibility = logoVisibilty;

		TextView titleText = (TextView)findViewById(R.id.action_bar_titleText);
		titleText.setVisibility(titleVisibility);
		mTitleVisibility = titleVisibility;

		ImageView sortBtn = (ImageView)findViewById(R.id.action_bar_sort_button);
		sortBtn.setVisibility(sortButtonVisibility);
		mSortVisibility = sortButtonVisibility;

		ImageView searchBtn = (ImageView)findViewById(R.id.action_bar_search_button);
		searchBtn.setVisibility(searchButtonVisibility);
		mSearchVisibility = searchButtonVisibility;

		// Both checks share PREFERENCE_KEY_SORT_HINT, so whichever hint is shown first marks it
		// seen for both.
		checkActionBarSortHintVisibility();
		checkActionBarSortHintVisibilityForSearch();
	}

	/**
	 * ActionBar上のTitleテキストを設定する
	 */
	public void setActionBarTitleText(String str)
	{
		// Cached as well, so the title survives a configuration change.
		TextView titleText = (TextView)findViewById(R.id.action_bar_titleText);
		titleText.setText(str);
		mHeaderTitle = str;
	}

	/**
	 * ActionBarのソートヒントの表示/非表示を調整する
	 */
	public void checkActionBarSortHintVisibility()
	{
		// One-time hint: with the stored value 0 and the sort button visible, the hint is shown
		// and 1 is stored; the next check then hides it even if the user never closed it.
		int checked = KPreferenceUtil.getInt(getApplicationContext(), PREFERENCE_KEY_SORT_HINT, 0);
		ImageView imagaView = (ImageView)findViewById(R.id.action_bar_sort_button);

		LinearLayout sortHintLayout = (LinearLayout)findViewById(R.id.main_sorthint);

		if(imagaView.getVisibility() == View.VISIBLE && CHECKED_SORT_HINT != checked)
		{
			sortHintLayout.setVisibility(View.VISIBLE);
			KPreferenceUtil.setInt(getApplicationContext(), PREFERENCE_KEY_SORT_HINT, CHECKED_SORT_HINT);
		}
		else
		{
			sortHintLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * ActionBarのソートヒントの表示/非表示を調整する(検索結果画面用)
	 */
	public void checkActionBarSortHintVisibilityForSearch()
	{
		int checked = KPreferenceUtil.getInt(getApplicationContext(), PREFERENCE_KEY_SORT_HINT, 0);
		LinearLayout sortHintLayout = (LinearLayout)findViewById(R.id.main_sorthint_search);

		// Same one-time rule, but triggered by the search-result header instead of the sort
		// button's visibility.
		if(mHeader == HEADER_TYPE.HEADER_SEARCH_RESULT && CHECKED_SORT_HINT != checked)
		{
			sortHintLayout.setVisibility(View.VISIBLE);
			KPreferenceUtil.setInt(getApplicationContext(), PREFERENCE_KEY_SORT_HINT, CHECKED_SORT_HINT);
		}
		else
		{
			sortHintLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * ボタンタブのビジビリティを切り替える
	 * @param visibility 通常はView.GONEかView.VISIBLE
	 */
	public void setVisibilityTabButtons(int visibility)
	{
		View tabButtons = findViewById(R.id.main_tab_buttons);
		tabButtons.setVisibility(visibility);

		View mainLayout = findViewById(R.id.main_layout);
		// With tabs shown the main layout gets an opaque white background; otherwise it becomes
		// fully transparent.
		if(visibility == View.VISIBLE)
		{
			// ボタンがある場合のMainLayout
			mainLayout.setBackgroundColor(0xFFFFFFFF);
		}
		else
		{
			mainLayout.setBackgroundColor(0x00000000);
		}
	}

	/**
	 * The footer accessors skip layouts without the button, and the getters report GONE for them.
	 */
	protected void setFooterSettingVisibility(int visibility)
	{
		ImageButton footerSettingBtn = (ImageButton) findViewById(R.id.footer_setting_button);
		if(null != footerSettingBtn)
		{
			footerSettingBtn.setVisibility(visibility);
		}
	}

	protected int getFooterSettingVisibility()
	{
		ImageButton footerSettingBtn = (ImageButton) findViewById(R.id.footer_setting_button);
		if(null != footerSettingBtn)
		{
			return footerSettingBtn.getVisibility();
		}
		return View.GONE;
	}

	protected void setFooterHelpVisibility(int visibility)
	{
		ImageButton footerHelpBtn = (ImageButton) findViewById(R.id.footer_help_button);
		if(null != footerHelpBtn)
		{
			footerHelpBtn.setVisibility(visibility);
		}
	}

	protected int getFooterHelpVisibility()
	{
		ImageButton footerHelpBtn = (ImageButton) findViewById(R.id.footer_help_button);
		if(null != footerHelpBtn)
		{
			return footerHelpBtn.getVisibility();
		}
		return View.GONE;
	}

	/**
	 * ヘッダ、フッタのデフォルトアクションを登録
	 */
	private void setDefaultActions()
	{
		// Unlike the footer accessors, these lookups are not null-checked, so every layout passed
		// to setContentView must contain these buttons.
		ImageButton footerSetting = (ImageButton) findViewById(R.id.footer_setting_button);
		footerSetting.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					final Intent intent = new Intent(getApplicationContext(), ActivityPreference.class);
					startMarketActivity(intent);
				}
			});

		ImageButton footerHelp = (ImageButton) findViewById(R.id.footer_help_button);
		footerHelp.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					final Intent intent = new Intent(getApplicationContext(), ActivityHelp.class);
					startMarketActivity(intent);
				}
			});



		final View backBtn = findViewById(R.id.footer_back_button);
		backBtn.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// Both back buttons first let goBack collapse search state and finish only
					// when it handled nothing.
					if(!goBack())
					{
						finish();
					}
				}
			}
		);

		final Button headerBackBtn = (Button)findViewById(R.id.header_arrow);
		headerBackBtn.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(!goBack())
					{
						finish();
					}
				}
			}
		);
	}

	/**
	 * 検索ボタンクリックリスナを取得する。
	 * @return 検索ボタンクリックリスナ
	 */
	public View.OnClickListener getSearchButtonClickListener()
	{
		// Returns the shared listener, so other views open the search list the same way the header
		// button does.
		return mSearchButttonClickListener;
	}

	/**
	 * 左端のビューのview id を設定する。
	 * @param viewIDs view id のList
	 */
	protected void setLeftEdgeViewsID(List<Integer> viewIDs)
	{
		leftEdgeViewsID = viewIDs;
	}

	/**
	 * 戻る処理を行う。
	 * 動作としてIMEの非表示やリストの非表示を行う。
	 * @return true:戻る処理を行った false:戻る処理を行わなかった
	 */
	protected boolean goBack()
	{
		// Checked in order: an open search list, then the search header, then the search-result
		// header. Example: search header with list open: list and keyboard close, header switches,
		// true; search-result header: switches to action header, yet returns false so the caller
		// still finishes.
		if(null != mSearchListManager && View.VISIBLE == mSearchListManager.getListVisibility())
		{
			mSearchListManager.setListVisibility(View.GONE);
			mSearchListManager.closeIme();

			if(HEADER_TYPE.HEADER_SEARCH == mHeader)
			{
				// Search screens fall back to the result header; every other screen falls back to
				// the action header.
				if(this instanceof ActivitySearch || this instanceof ActivitySearchTablet)
				{
					setHeader(HEADER_TYPE.HEADER_SEARCH_RESULT);
				}
				else
				{
					setHeader(HEADER_TYPE.HEADER_ACTION);

				}
			}
			return true;
		}
		else if(HEADER_TYPE.HEADER_SEARCH == mHeader)
		{
			mSearchListManager.closeIme();
			if(this instanceof ActivitySearch || this instanceof ActivitySearchTablet)
			{
				setHeader(HEADER_TYPE.HEADER_SEARCH_RESULT);
			}
			else
			{
				setHeader(HEADER_TYPE.HEADER_ACTION);
			}
			return true;
		}
		else if(HEADER_TYPE.HEADER_SEARCH_RESULT == mHeader)
		{
			setHeader(HEADER_TYPE.HEADER_ACTION);
		}
		return false;
	}

	/**
	 * Activityにキー操作が通知された時の処理。 親クラスのメソッドをオーバーライドしています
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed only when goBack handled something; otherwise the default back handling
		// runs.
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			if(goBack())
			{
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * MarketAuthが成功した時に呼ばれる。
	 */
	@Override
	protected void onGetMarketAuthSuccess()
	{
		showCompleteDialog(null);
	}

	/**
	 * MarketAuthがエラーだった時に呼ばれる。
	 */
	@Override
	protected void onGetMarketAuthError(LogicType type, LogicParameter parameter, int errorCode)
	{
		// Progress mode is derived from the logic type, and the request's silent flag is passed
		// on.
		showMarketAuthErrorDialog(errorCode, getAuthErrorId(type, parameter), getProgressMode(type), parameter.isSilentMode);
	}

	private void showPasswordErrorDialog(int errorCode)
	{
		DialogErrorForPassword.DialogParameterForPasswordFormat	dialogParameter = new DialogErrorForPassword.DialogParameterForPasswordFormat();
		// The failing code goes to the dialog under "error_code"; no callback is attached.
		dialogParameter.put("error_code", errorCode);
		dialogManager.showDialog(DialogType.ERROR_PASSWORD, null, dialogParameter);
	}

	/**
	 * Market Authに関するエラーダイアログを表示する
	 * @param errorCode
	 * @param authId
	 * @param isProgressMode
	 * @param isSilentMode
	 * @return エラーダイアログを表示した場合true
	 */
	protected boolean showMarketAuthErrorDialog(final int errorCode, final String authId, boolean isProgressMode, boolean isSilentMode)
	{
		// Returns false for any code it does not map, including 4 and 589, so the caller can
		// handle those itself.
		boolean ret = true;
		if(533 == errorCode)
		{
			showSetAuoneIdAuthErrorDialog(authId, isProgressMode, isSilentMode);
		}
		else if(534 == errorCode)
		{
			dialogManager.showDialog(DialogType.AUTH_ERROR, new DialogCallbackForAuthError(null), null);
		}
		else if(536 == errorCode)
		{
			showCocoaCannotAuthErrorDialog(null);
		}
		else if(567 == errorCode)
		{
			showIdLimitOverDialog(null);
		}
		else if(578 == errorCode || 579 == errorCode)
		{
			showPasswordErrorDialog(errorCode);
		}
		else
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * PCアプリに未紐付けの場合表示するダイアログ.
	 */
	protected void showNoPcRelationDialog()
	{
		dialogManager.showDialog(DialogType.NO_PC_RELATION, new DialogCallback()
		{
			@Override
			public void dialogEvent(DIALOG_URGE dialogUrge,DialogParameter dialogParameter)
			{
				// Only the continue choice launches the attach app; any other choice just closes
				// the dialog.
				if(dialogUrge == DIALOG_URGE.DIALOG_URGE_CONTINUE)
				{
					// PCアプリ起動
					ProtectedDataManager.getInstance().showDataAtatchApplication(ActivityBase.this);
				}
			}
		}, null);
	}

	/**
	 * 保護情報を持っているか返す
	 * @return
	 * @throws CriticalException
	 */
	public boolean checkAuOneId() throws CriticalException
	{
		// Device info is reloaded only when protected data is present; exceptions from either call
		// reach the caller.
		boolean result = false;

		ProtectedDataManager dataManager = ProtectedDataManager.getInstance();
		result = dataManager.hasProtectedData(this);
		if(result)
		{
			// 保護情報を持っていれば、端末情報をリロードする
			deviceInfoWrapper.loadDeviceInfo();
		}
		return result;
	}

	/**
	 * 認証情報を再取得する。
	 * ASTを使用しない場合はauOne ID設定確認ダイアログを表示する。
	 * @param context
	 * @param listener
	 * @param isProgressMode
	 * @param isSilentMode
	 */
	public void reloadAuthData(Context context, MarketAuthManager.MarketAuthListener listener, final boolean isProgressMode, final boolean isSilentMode)
	{
		// With AST, auth is reset and reported to the listener; otherwise the confirm dialog is
		// posted to this thread's looper, and context and listener go unused.
		if(KStaticInfo.usesAst())
		{
			resetMarketAuth(context, listener, isProgressMode, isSilentMode);
		}
		else
		{
			Handler handler = new Handler(Looper.myLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					showSetAuoneIdConfirmDialog(null, isProgressMode, isSilentMode);
				}
			});
		}
	}

	/**
	 * 認証エラーからの復帰処理。
	 * ASTを使用する場合は一度だけ認証をやり直し、それ以外はauOne ID認証エラーダイアログを表示する。
	 */
	public void recoverAuthError(Context context, String errorId, boolean isProgressMode, boolean isSilentMode)
	{
		// One retry per failure run: the first error sets the flag and re-authenticates through
		// mRecoverAuthErrorListener; an error while the flag is still set clears it and shows the
		// dialog.
		if(KStaticInfo.usesAst())
		{
			// 一度目でトークンの取得ができなかった場合は、リトライをしない
			if(isRetryMarketAuthError)
			{
				// リトライ済みの場合
				isRetryMarketAuthError = false;
				showSetAuoneIdAuthErrorDialog(errorId, isProgressMode, isSilentMode);
			}
			else
			{
				// 初回の場合はリトライする
				isRetryMarketAuthError = true;
				resetMarketAuth(context, mRecoverAuthErrorListener, isProgressMode, isSilentMode);
			}
		}
		else
		{
			isRetryMarketAuthError = false;
			showSetAuoneIdAuthErrorDialog(errorId, isProgressMode, isSilentMode);
		}
	}

	/**
	 * 進捗表示を行う認証処理か返す
	 * @param logicType
	 * @return
	 */
	private boolean getProgressMode(LogicType logicType)
	{
		// GET
		if(LogicType.GET_MARKET_AUTH_ON_DISP == logicType)
		{
			return true;
		}

		// POST
		if(LogicType.POST_MARKET_AUTH_ON_DISP == logicType)
		{
			return true;
		}

		return false;
	}

	/**
	 * 認証情報を再取得し、成功した場合はrunnableを実行する
	 * @param runnable
	 */
	protected void reloadMarketAuth(final Runnable runnable)
	{
		// Fixed progress true and silent false; on success the runnable, if any, is posted to
		// ActivityCore's handler.
		reloadAuthData(this, new MarketAuthManager.MarketAuthListener()
		{
			@Override
			public void onSuccess()
			{
				// リロード onSuccess
				if (null != runnable)
				{
					handler.post(runnable);
				}
			}

			@Override
			public void onError(final LogicType errorType, final int errorCode, final LogicParameter parameter)
			{
				// リロード onError
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Same code mapping as mRecoverAuthErrorListener, except that 533 always
						// uses progress true and silent false.
						if(4 == errorCode)
						{
							errorProcess(new CriticalException());
						}
						else if(533 == errorCode)
						{
							showSetAuoneIdAuthErrorDialog(getAuthErrorId(errorType, parameter), true, false);
						}
						else if (536 == errorCode)
						{
							showCocoaCannotAuthErrorDialog(null);
						}
						else if (534 == errorCode)
						{
							showAuthErrorDialog(null);
						}
						else if (567 == errorCode)
						{
							showIdLimitOverDialog(null);
						}
						else if (578 == errorCode || 579 == errorCode)
						{
							showPasswordErrorDialog(errorCode);
						}
						else if (589 == errorCode)
						{
							showDeisyLockError(null);
						}
					}
				});
			}
		}, true, false);
	}

	/**
	 * 提供対象が"1"で、アプリの提供形態が3、料金種別が"1"であり、
	 * かつBUフラグが"1"でない場合、trueを返す。
	 * @param appInfo
	 * @param provideTarget
	 * @return true:提供対象の変更が必要、false 対象外
	 */
	public boolean needChangeProvideTarget(ApplicationInfo appInfo, String provideTarget)
	{
		// && short-circuits, so the provide form is converted only after provideTarget equals "1".
		// Example: target "1", form 3, price "1", BU flag "0" gives true; a BU flag of "1" gives
		// false.
		if(	"1".equals(provideTarget) &&
		(3 == Integer.valueOf(appInfo.getProvideForm()).intValue()) &&
		"1".equals(appInfo.getPriceType()) &&
		!"1".equals(DataManager.getInstance().getBuFlag()))
		{
			return true;
		}
		return false;
	}

	@Override
	public void onDialogHandler(int code, DialogCallback callback)
	{
		// The lock error is tested first; codes matching no branch show nothing.
		if(XResult.RESULT_CODE_DEISY_LOCK_ERROR != code)
		{
			if(XResult.RESULT_CODE_COCOA_CANNOT_AUTH_ERROR == code)
			{
				// cocoa認証エラー
				showCocoaCannotAuthErrorDialog(null);
			}
			else if(code == XResult.RESULT_CODE_COCOA_AUTH_ERROR)
			{
				// auOneID変更時の認証エラー
				showSetAuoneIdAuthErrorDialog(null, true, false);
			}
			else if (XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR == code)
			{
				showAuthErrorDialog(null);
			}
			// PCアプリ未紐付けエラー
			else if(XResult.RESULT_CODE_NO_PC_RELATION == code)
			{
				showNoPcRelationDialog();
			}
		}
		else
		{
			showDeisyLockError(null);
		}
	}

	@Override
	public void onAuthErrorHandler(LogicType type, LogicParameter parameter)
	{
		// Auth errors from the handler take the single-retry path with progress on and silent off.
		recoverAuthError(this, getAuthErrorId(type, parameter), true, false);
	}

	/**
	 * Activityを終了する
	 */
	@Override
	public void onDefaultHandler()
	{
		// Goes through the overridden finish, so the result is RESULT_OK.
		finish();
	}

	/**
	 * コールバック先の関数が代理実行。
	 */
	@Override
	public void onShowSetAuoneIdConfirmDialog(String authId, boolean isProgressMode, boolean isSilentMode)
	{
		showSetAuoneIdConfirmDialog(authId, isProgressMode, isSilentMode);
	}

	/**
	 * コールバック先の関数が代理実行。
	 */
	@Override
	public void onReloadMarketAuth(final Runnable runnable)
	{
		reloadMarketAuth(runnable);
	}

	/**
	 * コールバック先の関数が代理実行。
	 */
	@Override
	public void errorProcess(Throwable tr)
	{
		// Only forwards to ActivityCore's handling.
		super.errorProcess(tr);
	}

	/**
	 * コールバック先の関数が代理実行
	 */
	@Override
	public void onCallOuterActivity(Intent intent)
	{
		callOuterActivity(intent);
	}

	@Override
	protected void onResumeActivityBase()
	{
		super.onResumeActivityBase();
		DialogManager dlg = DialogManager.getInstance();
		dlg.setActivity(this);
		// Resuming clears the dialog manager's suspended state and the launch guard, so
		// startActivity works again.
		dlg.isSuspenedNow = false;

		isCallNextActivity = false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The sort dialog starts with the first item checked; other ids keep whatever the
		// superclass created.
		Dialog dialog = super.onCreateDialog(id);

		switch (id)
		{
			case ID_SORT_DIALOG:
					String[] items = getResources().getStringArray(R.array.applist_sort);
			        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setTitle(R.string.applist_sort_prompt);
			        builder.setSingleChoiceItems(items, 0, mSortDialogClickListener);
					builder.setPositiveButton(R.string.dig_btn_ok, mSortDialogOkClickListener);

			        dialog = builder.create();
					break;
		}

		return dialog;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
        case ID_SORT_DIALOG:
        	// Mid-selection means the dialog was closed without OK, so the last confirmed item is
        	// checked and restored as the result.
        	if(isAppListSortItemSelected)
        	{
        		// 並べ替えダイアログで、選択項目が選択されたが、決定が押されずにダイアログが閉じられた場合は、
        		// 直前に選択した項目をリスト選択状態にする
	            ListView listView = ((AlertDialog) dialog).getListView();
	            listView.setItemChecked(sortDlgItemOld, true);
	            sortDlgItemsResult = sortDlgItemOld;
        	}
        	else if(sortDlgItemOld == 0 && sortDlgItemsResult == 0)
        	{
        		//初回表示時のみ
	            ListView listView = ((AlertDialog) dialog).getListView();
	            listView.setItemChecked(sortDlgItemOld, true);
        	}
            break;
        }
    }

    /**
	 * ソート項目選択イベントのリスナーを設定する
     * @param listener
     */
	public void setOnSortSelectListener(OnSortSelectListener listener)
	{
		// Only one listener is kept; a later call replaces the earlier one.
		this.listener = listener;
	}

	/**
	 * ソート項目選択状態をリセットする
	 */
	public void resetSortCondition()
	{
		// Both indices go back to 0; the dialog's checked row follows on its next preparation.
		sortDlgItemOld = 0;
		sortDlgItemsResult = 0;
	}

	public void setAllMenuEnabled(boolean enabled)
	{
	}

	/**
	 * SearchListManagerの引継ぎ
	 * 検索リストをConfig切り替え前の状態にコントロールする
	 */
	private void searchPreferenceExtend()
	{
		// State is carried over only while the search header is showing; otherwise a fresh manager
		// is simply flagged as config-changed.
		if(null != mSearchListManager)
		{
			int prefVisble = 0;
			List<ApplicationInfo> oldResultList = null;
			EditText editText = null;
			// 検索ヘッダ表示中のみ引継ぎを行う。
			if(HEADER_TYPE.HEADER_SEARCH  == mHeader)
			{
				// 設定情報の退避
				editText = mSearchListManager.getText();
				// Position, list and text are read from the old manager before it is replaced.
				prefVisble = mSearchListManager.getList().getFirstVisiblePosition();
				oldResultList = mSearchListManager.getOldIncrementalList();
			}

			mSearchListManager = new SearchListManager(ActivityBase.this, logicManager);
			mSearchListManager.setConfigurationChangedflag(true);

			if(null != searchBarResultText)
			{
				EditText searchBarTextBox = (EditText)findViewById(R.id.search_result_bar_textbox);
				searchBarTextBox.setText(searchBarResultText);
			}

			if(HEADER_TYPE.HEADER_SEARCH  == mHeader)
			{
				// 設定情報の復帰(順番に注意)
				mSearchListManager.start();
				mSearchListManager.setListSchrollPosition(prefVisble);
				mSearchListManager.setOldIncrementalList(oldResultList);
				mSearchListManager.setText(editText.getText().toString());
			}
		}
	}

	/**
	 * 重要なお知らせ取得処理
	 *  importantInfoRedirectUrlが存在する場合はお知らせダイアログ表示。
	 */
	public void showImportantInfoDialog(boolean requestMarketAuth, DialogCallback dCallback)
	{
		// The callback is kept so onActivityResult can reopen the dialog after the services screen
		// returns.
		mShowImportantInfoDialog = dCallback;

		if (requestMarketAuth)
		{
			AuthChecker authChecker = new AuthChecker();
			authChecker.isAuthorized(this, marketAuthManager, new AuthChecker.AuthCallback()
			{
				@Override
				public void onCheck(boolean result)
				{
					// 認証が成功していれば、重要なお知らせ通信を行う
					if (result)
					{
						LogicParameter parameter = new LogicParameter();
						// A silent important-info request is queued only after authorization
						// passes.
						parameter.isSilentMode = true;
						logicManager.setQueue(LogicType.POST_IMPORTANT_INF_DISP, null, parameter);
						logicManager.startQueue();
					}
				}
			});
		}

		// Shows the dialog only if DataManager holds a non-empty redirect URL at this point.
		if (!TextUtils.isEmpty(DataManager.getInstance().getImportantInfoRedirectUrl()))
		{
			DialogWebBase.DialogParameterForWeb parameter = new DialogWebBase.DialogParameterForWeb(DataManager.getInstance().getImportantInfoRedirectUrl());
			DialogManager dlg = DialogManager.getInstance();
			dlg.showDialog(DialogType.IMPORTANTO_INFO, mShowImportantInfoDialog, parameter);
		}
	}

	/**
	 * サービス・アプリ利用設定画面遷移処理
	 * @param fromDialog ダイアログ経由のリンク処理の場合はtrueにする。アプリからのリンク処理の場合はfalseにする。
	 */
	public void showServicesAppLnk(final boolean fromDialog)
	{
		final DialogManager dlg = DialogManager.getInstance();
		AuthChecker authChecker = new AuthChecker();
		authChecker.check(this, marketAuthManager, dlg, new AuthChecker.AuthListener()
		{
			@Override
			public void onSuccess()
			{
				// 認証通過
				final DialogManager dlg = DialogManager.getInstance();
				final DialogBase currentDlg = dlg.getCurrentDialog();

				// A visible important-info dialog is closed before leaving, so it is not left
				// behind this screen.
				if(currentDlg != null && DialogType.IMPORTANTO_INFO == currentDlg.type)
				{
					// 重要なお知らせを閉じる
					dlg.finished(DialogType.IMPORTANTO_INFO);
				}

				// サービス・アプリ利用設定画面へ(遷移元の情報を付与)
				Intent intent = new Intent(getApplicationContext(), ActivityServicesApp.class);
				intent.putExtra("KEY_FROM_LINK_DIALOG", fromDialog);
				// The result comes back through onActivityResult under REQUEST_CODE_SERVICES_APP,
				// carrying the fromDialog flag.
				startMarketActivityForResult(intent, Constants.REQUEST_CODE_SERVICES_APP);
			}

			@Override
			public void onError(AuthChecker.ErrorType error, int errorCode)
			{
				// Failing the auth check ends this screen.
				finish();
			}
		});
	}

	/**
	 * ログ設定ボタン処理
	 */
	public void onClickLogSetting()
	{
		final DialogManager dlg = DialogManager.getInstance();
		AuthChecker authChecker = new AuthChecker();
		// Starts the chain in mLogSettingListener once the auth check passes.
		authChecker.check(this, marketAuthManager, dlg, mLogSettingListener);
	}

	/**
	 * 入会ステータス、ログ利用ステータスを取得する。
	 * @param callback ステータス取得後のコールバック
	 */
	private void requestBuContractStatus(BuContractStatusCallBack callback)
	{
		// A new status manager per request, with the callback fired when the contract status
		// arrives.
		BuContractStatusManager buContractManager = new BuContractStatusManager(logicManager);
		buContractManager.setCallBackListener(callback);
		buContractManager.requestContractStatus();
	}

	@Override
	public synchronized void startActivity(Intent intent)
	{
		// Repeat calls, such as a double tap on a footer button, are dropped until
		// onResumeActivityBase clears the flag.
		if(isCallNextActivity)
		{
			return;
		}

		isCallNextActivity = true;
		super.startActivity(intent);
	}
}
