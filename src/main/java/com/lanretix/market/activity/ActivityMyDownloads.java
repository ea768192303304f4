/*
 * Runs the app list screen, which has three swipeable tabs: all downloaded apps, a list driven by
 * SmartPassManager, and purchase history driven by PurchasesManager. It also keeps that screen in
 * step with install events. On resume it confirms authentication, either through a token callback
 * or by reloading market auth, and then sendApplicationInfo requests the list for the tab chosen
 * at start. The selected tab's result handler calls sendRemainIF, which sends the other two
 * requests once. The all-apps result is filtered and compared with installed versions. Apps with
 * newer versions go in batches for permission and consent data, and those callbacks decide whether
 * the batch-update header stays. The static adapter, appList, iconCacheMap, permissionList,
 * consentAppList and mErrorIdList are shared state that callbacks fill and adapter rebuilds reuse.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanretix.market.R;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramMyDownloadListBase;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.ui.AutoReloadListView;
import com.lanretix.market.ui.ConsentJudge;
import com.lanretix.market.ui.CustomRadioButton;
import com.lanretix.market.ui.MyDownloadAdapter;
import com.lanretix.market.ui.PurchaseAdapter;
import com.lanretix.market.ui.PurchasesManager;
import com.lanretix.market.ui.ScrollLayout;
import com.lanretix.market.ui.Slider;
import com.lanretix.market.ui.SmartPassManager;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.util.SelfPermissionChecker;
import com.lanretix.market.xml.XResult;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActivityMyDownloads extends ActivityBase implements AdapterView.OnItemClickListener, DialogCallback {

    private String TAG = getClass().getSimpleName();
	/**
	 * Batch size for getPermissionNameList: 120 version-up apps become requests of 50, 50 and 20.
	 */
	public static final int BASE_CONNECT_COUNT = 50;
    
    /**
     * Tab indexes; they match the Slider index, and the TAB_ID extra is validated against them.
     */
    protected static final int TAB_ALL = 0;
    protected static final int TAB_SMART_PASS = 1;
    protected static final int TAB_PURCHASE = 2;
    
    /**
     * Boolean extra key written by createIntent.
     */
    private static final String KEY_START_PURCHASES_TAB = "purchases_tab";
    /**
     * Intent extra holding a tab index as a string; onCreateSafety parses it and falls back to
     * TAB_ALL when it is non-numeric or out of range.
     */
    public static final String TAB_ID = "tab_id";
    
    /**
     * Starts as the requested tab; createIntentForAppDetail overwrites it with the slider's
     * current selection to pick the referer for detail screens.
     */
    protected int mCurrentTab = TAB_ALL; 
    /**
     * 今選択されいるタブ番号
     */
    protected int mSelectedTab = TAB_ALL;
	
    /**
     * Key under which an icon request carries its target object, so the image callback knows which
     * ApplicationInfo or SingleApp receives the loaded image.
     */
    private static final String KEY_APPLICATION_INFO = "application_info";

    /**
     * SDA flag values; isInitApp treats an app as an initial-setting app only when its SDA flag
     * equals SDA_FLG_NO.
     */
    private static final String SDA_FLG_YES = "1";       // SDA
    private static final String SDA_FLG_NO = "9";
    // 初期設定済アプリフラグ
    private static final String INITIAL_SETTING_APL_FLG_YES = "1";
    /**
     * isInitApp requires this flag to equal INITIAL_SETTING_APL_FLG_YES.
     */
    private static final String INITIAL_SETTING_APL_FLG_NO = "9";

    public static final String PREFS_NAME = "myAppCountPrefs";

    // 自動リロード対応
    private AutoReloadListView resultListView = null;
    /**
     * Empty-state text the list view shows while its adapter has no rows; wired in setViews.
     */
    private TextView resultEmptyView = null;
    /**
     * Static, so one adapter is shared by every instance of this class; onCreateSafety replaces
     * it, resume and rotation rebuild it, and onDestroySafety clears and nulls it.
     */
    private static MyDownloadAdapter adapter;
    /**
     * Batch-update header, inflated once in onResumeSafety and reused; setViews adds it only when
     * the adapter is in batch-update mode, and several paths remove it again.
     */
    private View mButchUpdateView = null;
    private Slider mSlider = null;
    protected SmartPassManager mSmartPass = null;
    private PurchasesManager mPurchasesManager = null;
    
    /**
     * Purchased single apps left after dropping price types 5 and 6; they are replayed into
     * mPurchasesManager when non-null, and their bitmaps are recycled on destroy.
     */
    List<PurchaseAdapter.SingleApp> mSingleApps = null;
    /**
     * Purchased packs exactly as the account-history result returned them; packs are not filtered
     * by price type.
     */
    List<PurchaseAdapter.AppPack>   mAppPacks = null;
    
    /**
     * Last all-apps result after interval and initial-app filtering; adapter rebuilds reuse it,
     * and notifyReadyShowButton and isReadyShowButton iterate it, so it must be non-null when they
     * run.
     */
    List<ApplicationInfo>           appList = null;
    /**
     * Apps whose installed version code is lower than the server's; built by myDownloadCallback,
     * rebuilt by refreshList, and iterated by enableBatchUpdate.
     */
    List<ApplicationInfo>           verUpAppList = null;
    /**
     * Loaded icons keyed by application ID; loadAppIconCallback fills it and
     * remakeMyDownloadAdapter puts the cached drawables back onto each ApplicationInfo.
     */
    HashMap<String, Drawable>       iconCacheMap = null;
    
    /**
     * Guards the list request so sendApplicationInfo runs once per activity instance; it is set
     * before the asynchronous token call so that a later resume does not start a second request.
     */
    protected boolean sentAppInfo = false;

    /**
     * Permission names per application ID, merged from every permission batch; refreshList
     * recomputes version-up apps only while this is non-null.
     */
    private HashMap<String, List<String>> permissionList = null;
    /**
     * Consent entries that ConsentJudge reported as changed, accumulated across batches;
     * enableBatchUpdate treats an app in this list as not batch-updatable.
     */
    private List<ConsentApps> consentAppList = null;
    // NGリターンのアプリIDリスト
    private List<String> mErrorIdList = null;
    
    int oldOrientation = -1;
    /**
     * Set by the first sendRemainIF call that sends requests, so later calls from other callbacks
     * do nothing.
     */
    private boolean mAllTelegramDone = false;
    /**
     * Per-screen startup timer; the first handler that reaches the usable point ends it and sets
     * it to null, and putStartupTimingLog skips it once it is null.
     */
    protected TimingLogger mTimingLogger = null;
    
    /**
     * Every install event except onFinish only redraws the list and the SmartPassManager view.
     * onFinish also prunes finished install data and calls refreshList(false), which re-reads
     * local versions, may drop the batch header and re-sorts the list.
     */
    protected ApkInstallManager.EventListener installEventListener = 
    		new ApkInstallManager.EventListener() {
				@Override
				public void onPreInstall(String packageName, String appName) {
		    		if (adapter != null) {
		                adapter.notifyDataSetChanged();
		    		}
		            if(mSmartPass!=null){
	    	        	mSmartPass.update();
		            }
				}

				@Override
				public void onProgress(String packageName, String appName,
						int dlSize, int totalSize) {
		    		if (adapter != null) {
		                adapter.notifyDataSetChanged();
		    		}
		            if(mSmartPass!=null){
	    	        	mSmartPass.update();
		            }
				}

				@Override
				public void onError(String packageName, String appName, int errorCode,
						String errorMessage) {
		    		if (adapter != null) {
		                adapter.notifyDataSetChanged();
		    		}
		            if(mSmartPass!=null){
	    	        	mSmartPass.update();
		            }
				}

				@Override
				public void onInstalled(String packageName, String appName) {
		    		if (adapter != null) {
		                adapter.notifyDataSetChanged();
		    		}
		            if(mSmartPass!=null){
	    	        	mSmartPass.update();
		            }
				}

				@Override
				public void onConnected(String packageName, String appName) {
		    		if (adapter != null) {
		                adapter.notifyDataSetChanged();
		    		}
		            if(mSmartPass!=null){
	    	        	mSmartPass.update();
		            }
					
				}

				@Override
				public void onDownloaded(String packageName, String appName,
						File file) {
		    		if (adapter != null) {
		                adapter.notifyDataSetChanged();
		    		}
		            if(mSmartPass!=null){
	    	        	mSmartPass.update();
		            }
				}

				@Override
				public boolean isDlOnly() {
					return false;
				}

				@Override
				public void onFinish(String packageName, String appName, boolean notified) {
		            // Removes completed entries from the install manager before refreshList
		            // re-reads local versions and re-sorts.
		            ApkInstallManager.getInstance().removeInstalledApkData();
		    		refreshList(false);
		            if(mSmartPass!=null){
	    	        	mSmartPass.update();
		            }
				}

				@Override
				public void onCanceled(String packageName, String appName) {
		    		if (adapter != null) {
		                adapter.notifyDataSetChanged();
		    		}
		            if(mSmartPass!=null){
	    	        	mSmartPass.update();
		            }
				}

				@Override
				public void onUninstalled(String packageName, String appName) {
		    		if (adapter != null) {
		                adapter.notifyDataSetChanged();
		    		}
		            if(mSmartPass!=null){
	    	        	mSmartPass.update();
		            }
				}

			};
    
    /**
     * スマートパス一覧取得結果を受け取り、残りのIFを呼び出す。
     */
    protected SmartPassManager.OnSmartPassSendResultListener mSmartPassSendResultListener =
            new SmartPassManager.OnSmartPassSendResultListener() {
        // Runs when the SmartPassManager list loads; sendRemainIF(TAB_SMART_PASS) sends the other
        // two requests only if that tab was the starting tab.
        public void onSendSuccess() {
            sendRemainIF(TAB_SMART_PASS);
            
	        putStartupTimingLog("マイアプリ画面操作可能");
            KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
            mTimingLogger = null;
        }

        public void onSendError(LogicType logic, LogicParameter param) {
            // showErrorDialog ignores the error unless the SmartPassManager tab was the starting
            // tab.
            showErrorDialog(TAB_SMART_PASS, logic, param);
        }
    };

    /**
     * Any outcome of the error dialog closes this screen.
     */
    private DialogCallback mErrorDialogCallback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
            finish();
        }
    };

    /**
     * Any outcome of the lock-error dialog goes back through historyBack, which finishes the
     * activity.
     */
    private DialogCallback mDeisyLockCallback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
            historyBack();
        }
    };
	
    /**
     * Sets up the layout, starting tab, slider, purchase and SmartPassManager views, and an empty
     * all-apps adapter, then shows loading; data requests start later, in onResumeSafety.
     */
    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        KLog.funcIn(TAG, "onCreate");

        mTimingLogger = KLog.startSimpleSubstanceTimingLogger("マイアプリ画面 表示開始");
        KLog.d("ActivityMyDownloads", "マイアプリ画面 表示開始");

        try{
        	setContentView(R.layout.myapps);
            putStartupTimingLog("レイアウト初期化");
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Devices that fail the smartphone check finish at once, before any manager or adapter is
        // created.
        if(!KCheckUtil.isSmartPhone(this)) {
            finish();
            return;
        }
        
        // Example: "2" selects TAB_PURCHASE; "5" hits the default branch and becomes TAB_ALL; "x"
        // throws NumberFormatException and also becomes TAB_ALL.
        if (getIntent().getStringExtra(TAB_ID) != null) {
        	try {
        		mCurrentTab = Integer.parseInt(getIntent().getStringExtra(TAB_ID));
        		switch (mCurrentTab) {
        		case TAB_ALL:
        		case TAB_SMART_PASS:
        		case TAB_PURCHASE:
        			break;
        		default:
        			mCurrentTab = TAB_ALL;
        			break;
        		}
        	} catch (NumberFormatException e) {
        		mCurrentTab = TAB_ALL;
        	}
        }
        
        // mSelectedTab stays fixed from here on; it decides which request goes first and which
        // tab's errors show dialogs.
        mSelectedTab = mCurrentTab;
        mSlider = (Slider) findViewById(R.id.slider);
        ScrollLayout scroller = (ScrollLayout) findViewById(R.id.scroll_layout);
        mSlider.setOnSlideListener(scroller.getSlideListener());
        mSlider.setIndex(mCurrentTab);
        

        // Resets the shared install manager before this screen binds its listener on resume.
        ApkInstallManager.getInstance().cleanUp();

        // Created empty; myDownloadCallback fills it once the all-apps list arrives.
        adapter = new MyDownloadAdapter(this, mOnErrorListener, logicManager, MyDownloadAdapter.FILTER_ALL_APPS, true);   
        
        mPurchasesManager = new PurchasesManager(scroller, logicManager);
        mPurchasesManager.initialize(scroller);
        mPurchasesManager.setOnItemClickListener(mPurchasesItemClickListener);
        
		// On a fresh instance both lists are null, so these loops are skipped.
		if (mSingleApps != null) {
			for (PurchaseAdapter.SingleApp app : mSingleApps) {
				mPurchasesManager.addSingleApp(app);
			}
		}
		if (mAppPacks != null) {
			for (PurchaseAdapter.AppPack pack : mAppPacks) {
				mPurchasesManager.addAppPack(pack);
			}
		}
		
		// The purchase tab shows loading until mPurchasesListCallback or its cancel handler
		// changes the mode.
		mPurchasesManager.setScreenMode(PurchasesManager.SCREEN_MODE_LOADING);
        mPurchasesManager.notifyDataSetChanged();
		
        // The update listener reads mButchUpdateView, which onResumeSafety inflates, so its
        // callbacks depend on resume having run first.
        mSmartPass = new SmartPassManager(this, findViewById(R.id.smartpass), logicManager);
        // 一括アップデートボタンの有効/無効を切り替える
        mSmartPass.setUpdateListener(new SmartPassManager.OnUpdateListener() {

			// Disables the batch-update button while the SmartPassManager update is running;
			// onFinish enables it again.
			@Override
			public void onStart() {
				((Button) mButchUpdateView.findViewById(R.id.myapplication_batch_update)).setEnabled(false);
			}

			@Override
			public void onFinish() {
				((Button) mButchUpdateView.findViewById(R.id.myapplication_batch_update)).setEnabled(true);
			}});
        
        // Delegates to the override below, which shows the loading pane.
        setScreenMode(SCREEN_MODE_LOADING);

        KLog.funcOut(TAG, "onCreate");
    }

    /**
     * Each resume rebinds install events and checks authentication. It sends the list request only
     * while sentAppInfo is false and calls startResumeLogic on every path. It then rebuilds the
     * adapter from appList and the icon cache when the list view already exists.
     */
    @Override
    protected void onResumeSafety() throws AppException {
        super.onResumeSafety();
        KLog.funcIn(TAG, "onResumeSafety");

		// While the two-step verification screen is visible, nothing is rebound or requested.
		if (DataManager.getInstance().isTwoStepCertificationVisible()) {
			return;
		}
		
        final ApkInstallManager installManager = ApkInstallManager.getInstance();
        // Drops finished install entries so the list reflects installs done while this screen was
        // paused.
        installManager.removeInstalledApkData();
        
        // The last action-bar item is hidden or shown depending on a device boolean resource.
        this.setActionBarItemVisibility(View.GONE, View.VISIBLE, View.GONE,
                getResources().getBoolean(R.bool.is_ymb_device) ? View.GONE : View.VISIBLE);

        this.setActionBarTitleText(this.getText(R.string.header_title_myappli).toString());

        // Re-reads installed version codes in case apps changed while the screen was in the
        // background.
        if (adapter != null) {
        	adapter.updateLocalVersion();
        }
        // Inflated only once, but the click listener is set again on every resume because
        // onDestroySafety nulls the listener field.
        if (mButchUpdateView == null) {
	        mButchUpdateView = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
	                inflate(R.layout.batch_update, null);
        }
        ((Button)mButchUpdateView.findViewById(R.id.myapplication_batch_update)).setOnClickListener(batchUpdateApplicationClickListener);

        // Bound on every resume; onDestroySafety unbinds it.
        installManager.bind(installEventListener);
        
        // 認証状態を確認し、一覧取得IFを送信する
        if (!sentAppInfo) {
            try {
                // Token path: the list request is sent from the asynchronous callback, not from
                // this method.
                if (AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(getApplicationContext())) {
                	setScreenMode(SCREEN_MODE_LOADING);
                	// Set before the callback arrives so a repeat resume in the meantime does not
                	// start another token request.
                	sentAppInfo = true;
                	AuOneTokenAccessWrapper.getAuOneToken(this, new AuOneTokenAccessWrapper.AuOneTokenCallback() {
						
						@Override
						public void onSuccess(String token) {
							// Results that arrive after the activity started finishing are
							// ignored.
							if (isFinishing()) {
								return;
							}
							try {
								DataManager dataManager = DataManager.getInstance();
								// If the ID check fails, market auth is missing or the token
								// changed, the flag is cleared and auth is reloaded; the reload's
								// onSuccess then sends the list.
								if (checkAuOneId() == false
										|| marketAuthManager.hasMarketAuth() == false
										|| dataManager.isChangedAuOneToken(getApplicationContext())) {
                                    sentAppInfo = false;
									deleteGetMarketAuthLogic();
									reloadMarketAuth();
								} else {
                                    // Clearing the flag here means sendApplicationInfo always runs
                                    // on this branch; the flag is then set to true.
                                    sentAppInfo = false;
                                    setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
									if (sentAppInfo == false) {
										sendApplicationInfo();
									}
									sentAppInfo = true;
								}
							} catch (CriticalException e) {
								errorProcess(e);
							}
							// Runs after either branch, including the CriticalException path.
							startResumeLogic();
						}
						
						@Override
						public void onError(int errorId) {
							if (isFinishing()) {
								return;
							}
							// Error 2 shows the ID confirmation dialog, 3 puts all three tabs on
							// their error screens, and 6 shows the permission dialog; every other
							// error only starts resume logic.
							switch (errorId) {
								case 2:
									showSetAuoneIdConfirmDialog(ActivityMyDownloads.this, null, null, false, false);
									break;
								case 3:
									setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
									if (mPurchasesManager != null) {
										mPurchasesManager.setScreenMode(PurchasesManager.SCREEN_MODE_CONNECTION_ERROR);
									}
									if(mSmartPass != null){
										mSmartPass.showErrorScreen();
                                    }
									break;
								case 6:
									// Whatever the permission result, the callback switches all
									// three tabs to their error screens.
									SelfPermissionChecker permission = new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {

										@Override
										public void onResult(boolean isGrant) {
											setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
											if (mPurchasesManager != null) {
												mPurchasesManager.setScreenMode(PurchasesManager.SCREEN_MODE_CONNECTION_ERROR);
											}
											if(mSmartPass != null){
							                    mSmartPass.showErrorScreen();
											}
										}
									});
									permission.showPermissionNotGrantDialogApi(ActivityMyDownloads.this);
									break;
								default:
									break;
							}
							startResumeLogic();
						}
					}, DataAccessor.getCpKey(this), DataAccessor.getCpSecret(this), false, false);
				} else {
	                // auone ID未設定の場合は設定確認ダイアログを表示する
	                if(!this.checkAuOneId()){
	                    // Resume logic is started before returning, even though the ID dialog is
	                    // still pending.
	                    startResumeLogic();
	                    setScreenMode(SCREEN_MODE_LOADING);
	                    showSetAuoneIdConfirmDialog(this, null, null, false, false);
	                    return;
	                }
	                
	                // Without a token authenticator, a changed alias ID or missing market auth
	                // cancels any queued auth request and reloads auth; the list is sent from that
	                // reload's onSuccess.
	                ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
	                // エイリアスIDが変わったか認証情報が無い場合は再認証する
	                if(protectedDataManager.isAliasIdChanged(getApplicationContext()) ||
	                        marketAuthManager.hasMarketAuth() == false){
	                    // Pending auth logic is cancelled first so only the new reload remains
	                    // queued.
	                    deleteGetMarketAuthLogic();
	                    setScreenMode(SCREEN_MODE_LOADING);
	                    reloadMarketAuth();
	                    startResumeLogic();
	                    return;
	                }else{
	                    startResumeLogic();
	                }
	                setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
	                // 未送信の場合のみ一覧取得IFを送信する
	                if(sentAppInfo == false){
	                    sendApplicationInfo();
	                }
	                sentAppInfo = true;

				}
            } catch (CriticalException e) {
				errorProcess(e);
                startResumeLogic();
                return;
            }
        } else {
            // List already requested: only the resume logic runs.
            startResumeLogic();
        }
        
        //一旦表示をクリアする
        int newOrientation = getResources().getConfiguration().orientation;
        // resultListView exists only after setViews ran. The adapter is then rebuilt from appList
        // and the icon cache, keeping the batch button state. When appList is empty,
        // remakeMyDownloadAdapter returns null and refreshList returns early.
        if (resultListView != null) {
			cleanupView(resultListView);
			cleanupView(resultEmptyView);

			if (iconCacheMap != null) {
				iconCacheMap.clear();
			}
			if (mButchUpdateView != null) {
			    Button btnBatchUpdate = (Button) mButchUpdateView.findViewById(R.id.myapplication_batch_update);
			    if(btnBatchUpdate != null){
				    // cleanupView above nulls every background, so the button's selector is
				    // restored here.
				    if(btnBatchUpdate.getBackground() == null) {
				        btnBatchUpdate.setBackgroundResource(R.drawable.square_button_selector);
				    }
			    }
			}
	        // Read before the old adapter is discarded so the rebuilt adapter keeps the button
	        // visible.
	        boolean showBatchUpdate = (adapter != null 
	        		&& adapter.isShowButton());
	        adapter = null;

	        resultListView.setAdapter(null);
	        resultListView.removeAllViewsInLayout();
	        adapter = remakeMyDownloadAdapter(appList, iconCacheMap, showBatchUpdate);
	        // isResume true: the header is also removed when a non-silent download is in progress.
	        refreshList(true);
	        resultListView.setAdapter(adapter);
        } else {
        	// No list view yet, so the adapter created in onCreateSafety is only refreshed and
        	// sorted.
        	refreshList(true);
        }
	        // The SmartPassManager view rebuilds its own adapter on every resume.
	        if (mSmartPass != null) {
	        	mSmartPass.updateWithRemakeAdapter();
	        	}
        oldOrientation = newOrientation;
        KLog.funcOut(TAG, "onResumeSafety");
    }
    
    /**
     * マーケット認証を再取得する
     */
    protected void reloadMarketAuth() throws CriticalException {
        // On success the list is sent if it has not been sent yet. On error, result codes 4, 533,
        // 536, 534, 567 and 589 each open their own dialog, and any other code shows the error
        // pane.
        reloadAuthData(getApplicationContext(), new MarketAuthManager.MarketAuthListener() {
		
			@Override
			public void onSuccess() {
                setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
                if(sentAppInfo == false){
                    sendApplicationInfo();
                }
                sentAppInfo = true;
			}
		
			@Override
			public void onError(LogicType logicType, int resultCode, LogicParameter response) {
				// Code 4 gets the general error dialog; the 533 branch passes an attach-app dialog
				// parameter and the ID taken from the response.
				if (4 == resultCode) {
					DialogManager.showGeneralError(new CriticalException(), ActivityMyDownloads.this);
				} else if (533 == resultCode){
					DialogAtatchApp.DialogParameterForAttatchApp param =
							new DialogAtatchApp.DialogParameterForAttatchApp(true);
					showSetAuoneIdConfirmDialog(
							ActivityMyDownloads.this,
							param,
							getAuthErrorId(logicType, response),
							false, false);
	            } else if(536 == resultCode) {
	                showCocoaCannotAuthErrorDialog(ActivityMyDownloads.this);
				} else if(534 == resultCode) {
					showAuthErrorDialog(ActivityMyDownloads.this);
				} else if(567 == resultCode) {
                    showIdLimitOverDialog(ActivityMyDownloads.this);
	            } else if (589 == resultCode) {
	            	showDeisyLockError(mDeisyLockCallback);
				} else { 
	               setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
				}
			}
		}, false, false);
    }
    
    @Override
    protected void onPauseSafety() throws AppException {
        super.onPauseSafety();
    }
    
    /**
     * Called once the all-apps list has arrived. The header is added before setAdapter, which
     * older ListView versions require. Then refreshList(false) recomputes and sorts.
     */
    private void setViews(){
        resultEmptyView = (TextView) findViewById(R.id.myapplication_empty);
        resultListView = (AutoReloadListView) findViewById(R.id.myapplication_list);
        resultListView.setSelector(R.drawable.list_selector);
        resultListView.setOnItemClickListener(this);
        resultListView.setEmptyView(resultEmptyView);
        // True only when myDownloadCallback found at least one version-up app.
        if (adapter.isBatchUpdate()) {
        	resultListView.addHeaderView(mButchUpdateView);
        }
        resultListView.setAdapter(adapter);
        refreshList(false);
    }

    @Override
    protected void onRestartSafety() {
        KLog.funcIn(TAG, "onRestartSafety");
        KLog.funcOut(TAG, "onRestartSafety");
    }

    @Override
    protected void onStopSafety() {
        KLog.funcIn(TAG, "onStopSafety");
        KLog.funcOut(TAG, "onStopSafety");
    }

    /**
     * Release order: install events are unbound first, so later events cannot reach the list views
     * and adapter that are nulled below.
     */
    @Override
    protected void onDestroySafety() {
        KLog.funcIn(TAG, "onDestroy");
        
        // Stops install callbacks from touching views that are nulled further down.
        ApkInstallManager.getInstance().unbind();

        if(mPurchasesManager != null){
            mPurchasesManager.release();
        }
        if (resultListView != null) {
			cleanupView(resultListView);
            resultListView.setOnItemClickListener(null);
            resultListView.setEmptyView(null);
            resultListView.setAdapter(null);
            resultListView.clear();
            resultListView.removeAllViewsInLayout();
        }
        resultListView = null;
        if (adapter != null) {
        	adapter.clear();
        }
        adapter = null;

        // Purchase icon bitmaps are recycled and detached so they can be freed.
        if(mSingleApps != null && mSingleApps.size() != 0){
            for (PurchaseAdapter.SingleApp app : mSingleApps) {
                Bitmap bitmap = app.getIcon();
                if (bitmap != null) {
                    bitmap.recycle();
                }
                app.setIcon(null);
            }
        }
        mSingleApps = null;
        if(mAppPacks != null && mAppPacks.size() != 0){
            for (PurchaseAdapter.AppPack pack : mAppPacks) {
                pack.setIcon(null);
                pack.clearApp();
            }
        }
        mAppPacks = null;
        if(iconCacheMap != null && iconCacheMap.size() != 0){
            if (iconCacheMap != null) {
            	iconCacheMap.clear();
            }
        }
        // Clearing drawable callbacks stops icons from keeping references to views.
        if (appList != null && !appList.isEmpty()) {
			for (ApplicationInfo info : appList) {
				if (info.getIcon() != null) {
					info.getIcon().setCallback(null);
				}
				info.setIcon(null);
			}
        	appList.clear();
        }
        appList = null;
        if (verUpAppList != null && !verUpAppList.isEmpty()) {
        	verUpAppList.clear();
        }
        if (permissionList != null) {
			permissionList.clear();
        }
        permissionList = null;
        if (mSlider != null) {
        	mSlider.setOnSlideListener(null);
        }
        mSlider = null;

        verUpAppList = null;
        cleanupView(resultEmptyView);
        resultEmptyView = null;
        cleanupView(mButchUpdateView);
        mButchUpdateView = null;
        // Listener fields are nulled, which is why onResumeSafety sets the batch button listener
        // again each time.
        mOnErrorListener = null;
        mPurchasesItemClickListener = null;
        batchUpdateApplicationClickListener = null;
        installEventListener = null;
        KLog.funcOut(TAG, "onDestroy");
        // SmartPassManager is torn down last, after this screen's own views.
        if(mSmartPass!=null){
        	mSmartPass.onDestroy();
       }
    }
    
    /**
     * After auth succeeds, the completion dialog's callback shows content and sends the list
     * request if it has not been sent yet.
     */
    @Override
    protected void onGetMarketAuthSuccess() {
        showCompleteDialog(new DialogCallback() {
			
			@Override
			public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
				setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
				if(!sentAppInfo){
					sendApplicationInfo();
				}
				sentAppInfo = true;
				
			}
		});
        
    }
    
    /**
     * Handles a configuration change in place. Views are cleaned, the batch button background is
     * restored, and the adapter is rebuilt from appList and the icon cache. The scroll position is
     * then restored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cleanupView(resultListView);
        cleanupView(resultEmptyView);
        cleanupView(mButchUpdateView);

			if (mButchUpdateView != null) {
			    Button btnBatchUpdate = (Button) mButchUpdateView.findViewById(R.id.myapplication_batch_update);
			    if(btnBatchUpdate != null) {
				    if (btnBatchUpdate.getBackground() == null) {
				    	btnBatchUpdate.setBackgroundResource(R.drawable.square_button_selector);
				    }
			    }
			}
        

        oldOrientation = this.getResources().getConfiguration().orientation;
        if(resultListView!=null && adapter != null){
            // The first visible row is saved before the adapter is swapped and restored with
            // setSelection afterwards.
            int index = resultListView.getFirstVisiblePosition();
            //一括アップデートボタン表示
            boolean showBatchUpdate =(adapter !=null)?adapter.isShowButton():false;
            adapter = null;
            resultListView.setAdapter(null);
            resultListView.removeAllViewsInLayout();
            adapter = remakeMyDownloadAdapter(appList,   iconCacheMap,showBatchUpdate);
            refreshList(false);
            resultListView.setAdapter(adapter);
            resultListView.invalidateViews();
            resultListView.setSelection(index);
        }
        if (mSmartPass != null) {
        	mSmartPass.updateWithRemakeAdapter();
        }
    }

    /**
     * Only an all-apps list replaces appList; the next rebuild on resume or rotation uses it.
     */
    public void remakeMyDownloadAdapterFromAdapter(List<ApplicationInfo> newAppList,
	    boolean isAllApp) {
		if (isAllApp) {
		    appList = newAppList;
		}
    }
    /**
     * Returns null for a null or empty list. Each app's icon is replaced by its cached drawable;
     * an app with no cache entry gets a null icon, which sets it up to be reloaded. This happens
     * only when the cache is non-empty.
     */
    private MyDownloadAdapter remakeMyDownloadAdapter(List<ApplicationInfo> list, HashMap<String, Drawable> cacheMap, boolean isBatchUpdateshow) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        
        MyDownloadAdapter myDownloadAdapter = new MyDownloadAdapter(this, mOnErrorListener, logicManager, MyDownloadAdapter.FILTER_ALL_APPS, true);

        
        if (cacheMap != null && !cacheMap.isEmpty()) {
            for (ApplicationInfo application : list) {
                if (application != null && !TextUtils.isEmpty(application.getApplicationId())) {
                    Drawable drawable = cacheMap.get(application.getApplicationId());
                    application.setIcon(drawable);
                }
            }
        } 
        myDownloadAdapter.add(list);
        // The rebuilt adapter gets the same permission, consent and error-ID state, so button
        // states survive the rebuild.
        myDownloadAdapter.setPermissionMap(permissionList);
        myDownloadAdapter.setConsentAppsList(consentAppList);
        myDownloadAdapter.setErrorIdList(mErrorIdList);
        if(isBatchUpdateshow){
           myDownloadAdapter.setShowButton();
        }
        return myDownloadAdapter;
    }

    /**
     * Returns true when a specific dialog was shown for the result code. For any other code it
     * switches all three tabs to their error screens and returns false.
     */
    @Override
    protected boolean showMarketAuthErrorDialog(final int resultCode, final String auoneId,
            final boolean isOnDisp, final boolean backExit) {
        if (533 == resultCode ) {
            showSetAuoneIdConfirmDialog(ActivityMyDownloads.this,
                    new DialogAtatchApp.DialogParameterForAttatchApp(true), auoneId, isOnDisp, backExit);
        } else if (534 == resultCode) {
        	showAuthErrorDialog(ActivityMyDownloads.this);
        } else if (536 == resultCode) {
        	TelegramException exception = new TelegramException();
        	exception.serverResultCode = resultCode;
        	DialogParameter param = new DialogParameter();
            param.put("KEY_EXCEPTION", exception);
        	dialogManager.showDialog(DialogType.ERROR, this, param);
        } else if (567 == resultCode) {
            showIdLimitOverDialog(ActivityMyDownloads.this);
		} else {
            setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
            if(mSmartPass != null){
                mSmartPass.setErrorScreen();
            }
            
            if (mPurchasesManager != null) {
            	mPurchasesManager.setScreenMode(PurchasesManager.SCREEN_MODE_CONNECTION_ERROR);
            }
            
            return false;
        }
		return true;
    }
    
    /**
     * Error, cancel and finish results all close the screen; any other result is ignored.
     */
    @Override
    public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
        switch(urge) {
        case DIALOG_URGE_ERROR:
        case DIALOG_URGE_CANCEL:
            historyBack();
            break;
        case DIALOG_URGE_FINISH:
            historyBack();
            break;
        default:
            break;
        }
    }
    
    /**
     * Opens the detail screen for the tapped row; rows may be in-progress ApkData or plain
     * ApplicationInfo.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
            int position, long id) {
        KLog.funcIn(TAG, "onItemClick");
        if (isFinishing()) {
        	return;
        }
        
        // Removes the header offset: with the batch header present, list position 3 is adapter
        // item 2.
        position -= resultListView.getHeaderViewsCount();
        
        ApplicationInfo info = null;
        Object object = adapter.getItem(position);

        if (object instanceof ApkData) {
			info = ((ApkData) object).appInfo;
		} else if (object instanceof ApplicationInfo) {
			info = (ApplicationInfo) object;
		}
        
        if (info == null) {
			return;
        }

        startMarketActivity(createIntentForAppDetail(info));

        KLog.funcOut(TAG, "onItemClick");
    }
    
    /**
     * Builds the detail intent. The detail type is "bu" when the provide target is "1". The
     * referer depends on the slider's current tab and on whether the app is install-waiting,
     * meaning install flag "1" and method "2" or "3".
     */
    private Intent createIntentForAppDetail(final ApplicationInfo info) {
        final Intent intent = new Intent(getApplicationContext(), ActivityDetail.class);
        intent.putExtra("ID_APPLICATION", info.getApplicationId());
        intent.putExtra("ID_MY_DOWNLOAD", true);
        intent.putExtra("provide_target", info.getProvideTarget());
        
        String detailType = "general";
    	if ("1".equals(info.getProvideTarget())){
    		detailType = "bu";
    	}
    	DataManager.getInstance().setDetailType(detailType);              // 遷移先の画面の種類を格納する
        String method = info.getMethod_flg();
        String install = info.getInstall_flg();
        
        // Reads the slider rather than mSelectedTab, so the referer matches the tab on screen now.
        mCurrentTab = mSlider.getSelected();
        boolean canEnrolShopping = "1".equals(install) && ("2".equals(method) || "3".equals(method));
        String refererPram = null;
        if (mCurrentTab == TAB_ALL) {
        	refererPram = (canEnrolShopping) ? getString(R.string.referer_id_install_waiting):getString(R.string.referer_id_my_download);
        } else if (mCurrentTab == TAB_SMART_PASS) {
        	refererPram = (canEnrolShopping) ? getString(R.string.referer_id_install_waiting_for_smartpass) : getString(R.string.referer_id_my_download_for_smartpass);
        } else if (mCurrentTab == TAB_PURCHASE) {
        	// Both sides are the same string literal unless detailType was reassigned, so the
        	// purchase-tab referer is set only when the provide target is not "1"; otherwise a
        	// null referer is put.
        	if (detailType == "general") {
        		refererPram = getString(R.string.referer_id_account_history_for_single);
        	}
        }
        intent.putExtra("ID_REFERER", refererPram);
        return intent;
    }
    
    /**
     * Builds the intent for a purchased single app, always with the account-history referer.
     */
    private Intent createIntentForAppDetail(PurchaseAdapter.SingleApp singleApp) {
        final Intent intent = new Intent(getApplicationContext(), ActivityDetail.class);
        intent.putExtra("ID_APPLICATION", singleApp.getId());
        intent.putExtra("ID_MY_DOWNLOAD", true);
        intent.putExtra("ID_REFERER", getString(R.string.referer_id_account_history));
        String provideTarget = singleApp.getProvideTarget();
        String buFlag = DataManager.getInstance().getBuFlag();
        // The extra keeps the app's provide target only when the DataManager flag is "1" and
        // otherwise becomes "2"; the detail type still uses the app's own provide target.
        provideTarget = ("1".equals(buFlag)) ? provideTarget : "2";
        intent.putExtra("provide_target", provideTarget);
        
        String detailType = "general";
        if ("1".equals(singleApp.getProvideTarget())){
            detailType = "bu";
        }
        DataManager.getInstance().setDetailType(detailType);              // 遷移先の画面の種類を格納する
        return intent;
    }

    /**
     * Intent for opening this screen, with the purchases-tab flag stored as a boolean extra.
     */
    public static Intent createIntent(Context context, boolean startPurchases) {
        Intent intent = new Intent(context, ActivityMyDownloads.class);
        intent.putExtra(KEY_START_PURCHASES_TAB, startPurchases);
        return intent;
    }
    
    /**
     * Updates every ApplicationInfo row at once. It stops if the installer is disabled, queues one
     * UPDATE_ONCE request with update mode 1, and removes the header right away. It disables the
     * SmartPassManager update button until mUdCallback runs.
     */
    private View.OnClickListener batchUpdateApplicationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            KLog.beginProcess("マイアプリ(全てアップデート)", null);
            
            // インストーラーが未インストール/使用なしの場合アップデートさせない
            if(!ApkInstallManager.getInstance().isInstallerEnabled()) {
		        DownloadUtil.showInstallerDisabledDialogAndFinish(ActivityMyDownloads.this);
				return;
            }
            // ApkData rows, which are already in progress, are skipped; only ApplicationInfo rows
            // are sent.
            List<ApplicationInfo> infos = new ArrayList<ApplicationInfo>();
            for (int handle = 0; handle < adapter.getCount(); ++handle) {
                Object item = adapter.getItem(handle);
                if (item instanceof ApplicationInfo) {
                	infos.add((ApplicationInfo) item);
                }
            }

            LogicParameter  request = new LogicParameter();
            request.put("app_list", infos);
            request.put("update_mode", 1);
            logicManager.setQueue(LogicType.UPDATE_ONCE, mUdCallback, request);
            logicManager.startQueue();
            
            resultListView.removeHeaderView(mButchUpdateView);
            // スマートパス対応
            if(mSmartPass != null){
               mSmartPass.setUpdateButtonEnable(false);
            }
        }
        
    };

    /**
     * Only InstallerDisabledException gets a response, a dialog that then finishes; any other
     * error from the adapter is ignored.
     */
    private MyDownloadAdapter.OnErrorListener mOnErrorListener = new MyDownloadAdapter.OnErrorListener() {
		
		@Override
		public void onError(Throwable e) {
			
			if (e instanceof InstallerDisabledException) {
				DownloadUtil.showInstallerDisabledDialogAndFinish(ActivityMyDownloads.this);
			}
		}
	};
    
    /**
     * Re-enables the SmartPassManager update button whether the batch update ends or is cancelled.
     */
    private LogicCallback mUdCallback = new LogicCallback() {

		@Override
		public void taskEndCallback(final LogicType logicType,
				final LogicParameter response) throws AppException {
            // スマートパス対応
            if(mSmartPass != null){
               mSmartPass.setUpdateButtonEnable(true); 
            }
		}

		@Override
		public void taskCancelCallback(final LogicType logicType,
				final LogicParameter response) {
            // スマートパス対応
            if(mSmartPass != null){
               mSmartPass.setUpdateButtonEnable(true); 
            }
		}

    };
    

    /**
     * 選択中のタブの一覧取得IFを送信する
     */
    protected void sendApplicationInfo() {
        // Shows loading, then requests the list for the starting tab; an index matching no tab
        // shows the error pane.
        putStartupTimingLog("認証完了");
        setScreenMode(SCREEN_MODE_LOADING);

        if (mSelectedTab == TAB_ALL) {
        	sendMyDownloadList();
        } else if (mSelectedTab == TAB_SMART_PASS) {
        	sendBuDownloadList();
        } else if (mSelectedTab == TAB_PURCHASE) {
        	sendAccountHistoryList();
        } else {
        	setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
        }
    }
	/**
	 * マイアプリ一覧取得IFを送信する
	 */
	private void sendMyDownloadList() {
		// isSilentMode is set twice with the same value.
		final TelegramMyDownloadListBase.LogicParameterForMyDownloadList param = new TelegramMyDownloadListBase.LogicParameterForMyDownloadList();
		param.isSilentMode = true;
		String buFlg = DataManager.getInstance().getBuFlag();
		// Any flag value other than "1", null included, is sent as "9".
		buFlg = ("1".equals(buFlg)) ? buFlg : "9";
		param.setBuFlg(buFlg);
		param.isSilentMode = true;
		logicManager.interruptStart(LogicType.MY_DOWNLOAD_LIST, myDownloadCallback, param);
	}
	
    /**
     * スマートパス一覧の取得を開始する
     */
    protected void sendBuDownloadList() {
        // The listener is registered before initializeList so the success callback can trigger
        // sendRemainIF.
        mSmartPass.setSendErrorListener(mSmartPassSendResultListener);
        mSmartPass.initializeList();
    }

    
	/**
	 * 購入履歴一覧取得IFを送信する
	 */
	private void sendAccountHistoryList() {
        // The purchase pane shows loading until mPurchasesListCallback or its cancel handler runs.
        LogicParameter request = new LogicParameter();
        request.isSilentMode = true;
        mPurchasesManager.setScreenMode(PurchasesManager.SCREEN_MODE_LOADING);
        logicManager.interruptStart(LogicType.GET_ACCOUNT_HISTORY_LIST, mPurchasesListCallback, request);
		
	}
	/**
	 * 選択タブ以外の残りのIFを一度だけ送信する
	 */
	protected synchronized void sendRemainIF(int alreadyTab) {
		// Synchronized; only the starting tab's handler passes this check, and mAllTelegramDone
		// makes the first call win. For example, with TAB_ALL selected the list, permission and
		// consent callbacks all call this, but only the first sends the SmartPassManager and
		// purchase requests.
		if (alreadyTab != mSelectedTab) {
			return;
		}
		if (mAllTelegramDone == true) {
			return;
		}
		mAllTelegramDone = true;
		if (alreadyTab == TAB_ALL) {
			sendBuDownloadList();
			sendAccountHistoryList();
		} else if (alreadyTab == TAB_SMART_PASS) {
			sendMyDownloadList();
			sendAccountHistoryList();
		} else if (alreadyTab == TAB_PURCHASE) {
			sendMyDownloadList();
			sendBuDownloadList();
		}
	}

	/**
	 * Errors from tabs other than the starting one are ignored. The auth-error result code opens
	 * the ID confirmation dialog; any other code shows an error dialog that finishes the screen.
	 */
	private void showErrorDialog(int tab, LogicType logicType, LogicParameter param) {
		if (mSelectedTab != tab) {
			return;
		}
		if (param.getResultCode() != XResult.RESULT_CODE_COCOA_AUTH_ERROR) {
			TelegramException exception = (TelegramException) param.get("KEY_TELEGRAM_EXCEPTION");
			DialogParameter dialogParam = new DialogParameter();
			dialogParam.put("KEY_EXCEPTION", exception);
			dialogManager.showDialog(DialogType.ERROR, mErrorDialogCallback, dialogParam);
		} else {
			showSetAuoneIdConfirmDialog(this, new DialogAtatchApp.DialogParameterForAttatchApp(true),
					getAuthErrorId(logicType, param), false, false);
		}
	}
	
	/**
	 * Handles the all-apps result. It filters the list, finds version-up apps, fills the adapter
	 * and starts loading icons. It then broadcasts the count of apps that can be updated.
	 */
	private LogicCallback myDownloadCallback = new LogicCallback() {
		
		@Override
		public void taskEndCallback(final LogicType logicType,
				final LogicParameter response) throws AppException {
			if (LogicType.MY_DOWNLOAD_LIST == logicType) {
				
				// マイアプリ一覧結果をフィールドに格納
                isRetryMarketAuthError = false;
                // A successful list also clears the base class's retry flag for auth errors.
                appList = (ArrayList<ApplicationInfo>) response.get("app_list");
                // Empty or missing list: setViews shows the empty view, the other tabs are
                // requested now, and startup timing ends.
                if (appList == null || appList.isEmpty()) {
                	setViews();
	                setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
	                sendRemainIF(TAB_ALL);
			        putStartupTimingLog("マイアプリ画面操作可能");
					KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
					mTimingLogger = null;
	                return;
            	}
	            // When the interval setting is non-empty, install-waiting apps are kept only until
	            // insert date plus the interval in days passes today's midnight. With an interval
	            // of 7, an app inserted 3 days ago is kept and one inserted 10 days ago is
	            // dropped. Other apps are always kept.
	            String infoInterval = DataManager.getInstance().getShowAppIntervalInfo();
	    		SimpleDateFormat insertDateFormat = new SimpleDateFormat("yyyyMMdd");
	            if (!TextUtils.isEmpty(infoInterval)) {
                	List <ApplicationInfo> list = new ArrayList<ApplicationInfo>();
                	for (ApplicationInfo target : appList) {
                		String installFlag = target.getInstall_flg();
                		String method = target.getMethod_flg();
                		String insertDate = target.getInsert_date();
                        boolean canEnrolShopping = "1".equals(installFlag)
                        		&& ("2".equals(method) || 
                        		"3".equals(method));
                        if (!canEnrolShopping) {
                        	list.add(target);
                        	continue;
                        }
                        // The date is parsed as yyyyMMdd.
                        try {
							Date date = insertDateFormat.parse(insertDate);
							final Calendar limitCalendar = Calendar.getInstance();
				            limitCalendar.setTime(date);
				            limitCalendar.add( Calendar.DAY_OF_MONTH, Integer.valueOf(infoInterval));
				            final Date limitDate = limitCalendar.getTime();
				            final Calendar today = Calendar.getInstance(); 
				            today.set(Calendar.HOUR_OF_DAY, 0);
				            today.set(Calendar.MINUTE, 0); 
				            today.set(Calendar.SECOND, 0);
        	            	// Strictly after: a limit that falls exactly at today's midnight drops
        	            	// the app.
        	            	if (limitDate.after(today.getTime())) {
                        		list.add(target);
        	            	}
						} catch (ParseException e) {
							// 日付が解析できないアプリは表示しない
						}
                	}
                	appList = list;
            	}
            	
        	
                Context appctx = getApplicationContext();
		        KPackageManager pm = new KPackageManager(appctx);

		        /* 端末にインストールされていない初期設定アプリは除外する */
	            Iterator<ApplicationInfo> iter = appList.iterator();
	            // The iterator lets matching entries be removed during the loop without a
	            // ConcurrentModificationException.
	            while (iter.hasNext()) {
	            	ApplicationInfo info = iter.next();
	                if (isInitAppNotInstalled(info, pm)) {
	                	iter.remove();
	                }
	            }
                
                // Version-up apps stay not ready until the permission and consent callbacks mark
                // them; all others are marked ready right away.
                verUpAppList =  new ArrayList<ApplicationInfo>();
                // 存在確認で、InstallerStub(IST)を見てVersionのみ比較する
                Context context = getApplicationContext();
                DownloadHelper dlHelper = new DownloadHelper(context);
                // Only when the download helper reports its installer present are versions
                // compared; otherwise every app is marked ready.
                if(dlHelper.hasKddiInstaller()){
                	 for (ApplicationInfo info : appList) {
                		 if("1".equals(info.getPublicFlag()) &&
                				 !("9".equals(info.getDelFlag()))){
                			// 存在確認(IST)
		                     String pkgName = info.getPackageName();
		                     int newVersion = KStringUtil.parseInt(info.getApplicationVersionCode(), -1);
		                     boolean exists = pm.existsPackageWithStub(pkgName, true);
		                     // Example: installed version 10 and server code "12" puts the app in
		                     // verUpAppList. An unparseable server code becomes -1, so the app is
		                     // marked ready.
		                     if (exists && pm.getVersionCode(pkgName) < newVersion) {
		                     // バージョンアップアプリ
		                    	 verUpAppList.add(info);
		                     } else {
		                         info.setIsReady(true);
		                     }
                		 } else {
                			 info.setIsReady(true);
                		 }
                	 }
					putStartupTimingLog("バージョンアップアプリ確認");
                } else {
					// バージョン判定を無効にする
	                for (ApplicationInfo info : appList) {
	                    // Version checks are skipped: every row counts as ready and no app is
	                    // treated as version-up.
	                    info.setIsReady(true);
	               }
				}
	            // With version-up apps, permission requests start and the adapter enters
	            // batch-update mode, so setViews adds the header. Otherwise no permission
	            // callbacks will run, so the remaining tabs are requested here.
	            if(verUpAppList.size() > 0){
                	getPermissionNameList(verUpAppList);
                	adapter.setBatchUpdate(true);
                } else {
                	adapter.setBatchUpdate(false);
					adapter.setShowButton();
					sendRemainIF(TAB_ALL);
				}
	            // appList is non-null at this point. setViews must come before startLoadAppIcons,
	            // which reads the adapter's filled rows.
	            if(appList !=null){
	                adapter.add(appList);
	                adapter.notifyDataSetChanged();
	                setViews();
	                startLoadAppIcons();
	            }
	            setScreenMode(SCREEN_MODE_MAIN_CONTENTS);

	            putStartupTimingLog("マイアプリ画面操作可能");
	            KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
	            mTimingLogger = null;
	            KLog.d("ActivityMyDownloads", "マイアプリ[全て]リスト表示");
            }
            
            // アップデート可能アプリ件数を通知する
            if (appList!= null) {
                // Counts public, non-deleted apps whose local and remote version codes are both
                // valid and local is lower. For example, local 3 and remote "5" is counted, while
                // remote "abc" becomes -1 and is not.
                DataManager dataManager = DataManager.getInstance();
                dataManager.clearPackageNameList();
                int appCount = 0;
                for (ApplicationInfo info : appList) {
                    if ("1".equals(info.getPublicFlag()) &&
                            !("9".equals(info.getDelFlag()))) {
                        int localCode = info.getLocalVersionCode();
                        int remoteCode = -1;
                        try {
                            remoteCode = Integer.parseInt(info.getApplicationVersionCode());
                        } catch(NumberFormatException e) {
                        }
                        // Package names of counted apps replace the list DataManager held before.
                        if (localCode != -1 && remoteCode != -1
                                && localCode < remoteCode) {
                            ++appCount;
                            String packageName = info.getPackageName();
                            if (!TextUtils.isEmpty(packageName)) {
                                dataManager.addPackageNameList(packageName);
                            }
                        }

                    }
                }
                Context context = ActivityMyDownloads.this;
                // Explicit broadcast to the radio button's receiver, carrying the count in the
                // "appCount" extra.
                Intent intent = new Intent(ActivityMyDownloads.this, CustomRadioButton.CountReceiver.class);
                intent.setAction("update_app_count");
                intent.putExtra("appCount", appCount);
                sendBroadcast(intent);
            }
            
		}
		
		// Shows an error dialog only when a parameter came back and the all-apps tab was the
		// starting tab; the error pane is shown either way.
		@Override
		public void taskCancelCallback(final LogicType logicType,
				final LogicParameter param) {
	        if (param != null) {
	        	showErrorDialog(TAB_ALL, logicType, param);
	        }
	        setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
		}
	};
	

    /**
     * Applies each loaded icon to its ApplicationInfo, caches it by application ID and redraws; a
     * cancelled load just restarts the queue.
     */
    private LogicCallback loadAppIconCallback = new LogicCallback() {

        @Override
        public void taskEndCallback(LogicType logicType, LogicParameter response) throws AppException {
        	Drawable drawable = (Drawable) response.get("drawable");
        	if (drawable == null) {
				return;
        	}
        	
        	ApplicationInfo info = (ApplicationInfo) response.get(KEY_APPLICATION_INFO);
        	if (info != null) {
				// Clearing the callback stops the cached drawable from holding a reference to a
				// view.
				drawable.setCallback(null);
	            info.setIcon(drawable);
                iconCacheMap.put(info.getApplicationId(), drawable);
        	}
        	
            adapter.notifyDataSetChanged();
        }

        @Override
        public void taskCancelCallback(LogicType logicType, LogicParameter response) {
            logicManager.startQueue();
        }
    };

/**
 * Stores purchased apps and packs, adds them to the purchases view and shows it. It then starts
 * icon loading and, when the purchase tab was the starting tab, sends the remaining requests.
 */
private LogicCallback mPurchasesListCallback = new LogicCallback() {
		
		@Override
		public void taskEndCallback(LogicType type, LogicParameter param)
				throws AppException {
                List<PurchaseAdapter.SingleApp> apps = (List<PurchaseAdapter.SingleApp>) param.get("apps");
                mAppPacks = (List<PurchaseAdapter.AppPack>) param.get("pacs");
				mSingleApps = new ArrayList<PurchaseAdapter.SingleApp>();
				if (apps != null) {
					for (PurchaseAdapter.SingleApp app : apps) {
						// Single apps with price type 5 or 6 are dropped; packs are not filtered.
						if (app.getPriceType() != 5 && app.getPriceType() != 6) {
							mSingleApps.add(app);
						}
					}
				}

				if (mSingleApps != null) {
					for (PurchaseAdapter.SingleApp app : mSingleApps) {
						mPurchasesManager.addSingleApp(app);
					}
				}
				
				if (mAppPacks != null) {
					for (PurchaseAdapter.AppPack pack : mAppPacks) {
						mPurchasesManager.addAppPack(pack);
					}
				}

				// Redraws after all items are added, then switches the purchases view from loading
				// to content.
				mPurchasesManager.notifyDataSetChanged();
				mPurchasesManager.setScreenMode(PurchasesManager.SCREEN_MODE_MAIN_CONTENTS);

                KLog.d("ActivityMyDownloads", "マイアプリ[購入済み]リスト表示");
                
                if (mSingleApps != null) {
                	getPurchasesAppIcons();
                }
		
                // Acts only when the purchase tab was the starting tab.
                sendRemainIF(TAB_PURCHASE);
                putStartupTimingLog("マイアプリ画面操作可能");
                KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                mTimingLogger = null;
			}
			
			@Override
			public void taskCancelCallback(LogicType logicType, LogicParameter param) {
				if (param != null) {
		        	showErrorDialog(TAB_PURCHASE, logicType, param);
		        }
		        mPurchasesManager.setScreenMode(PurchasesManager.SCREEN_MODE_CONNECTION_ERROR);
			}
		};
/**
 * Sets a purchased app's icon when its bitmap loads; results for any other object type are
 * ignored.
 */
private LogicCallback mPurchasesIconCallback = new LogicCallback() {
			
			@Override
			public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
				Bitmap bitmap = (Bitmap) param.get("bitmap");
				if (bitmap == null) {
					return;
				}
				Object object = param.get(KEY_APPLICATION_INFO);
				if (object instanceof PurchaseAdapter.SingleApp) {
					PurchaseAdapter.SingleApp app = (PurchaseAdapter.SingleApp) object;
					app.setIcon(bitmap);
					mPurchasesManager.notifyDataSetChanged();
				}
			}
			
			@Override
			public void taskCancelCallback(LogicType type, LogicParameter param) {
			    logicManager.startQueue();
			}
		};

		/**
		 * Single apps open the detail screen and packs open the pack list; every handler returns
		 * true.
		 */
		private PurchasesManager.OnItemClickListener mPurchasesItemClickListener = new PurchasesManager.OnItemClickListener() {
			
			@Override
			public boolean onClickSingleApp(PurchaseAdapter.SingleApp scene) {
				Intent intent = createIntentForAppDetail(scene);
	            startMarketActivity(intent);
				return true;
			}
			
			@Override
			public boolean onClickPackedApp(PurchaseAdapter.PackedApp scene) {
				// Consumes the click without navigating anywhere.
				return true;
			}
			
			@Override
			public boolean onClickAppPack(PurchaseAdapter.AppPack scene) {
                Intent intent = ActivityPackAppList.createIntent(getApplicationContext(), scene);
                // Price type 5 sends the flag "2", 6 sends "3", and any other price type adds no
                // flag.
                if (5 == scene.getPriceType()) {
                    intent.putExtra("PARAM_PACK_MONTHLY_ACCOUNTFLG", "2");
                } else if (6 == scene.getPriceType()) {
                    intent.putExtra("PARAM_PACK_MONTHLY_ACCOUNTFLG", "3");
                }
				startMarketActivity(intent);
				return true;
			}
		};
		
		/**
		 * Queues one image request for each single app that has no icon but has a URL, then starts
		 * the queue once.
		 */
		private void getPurchasesAppIcons() {
            for (PurchaseAdapter.SingleApp app : mSingleApps) {
            	if (app.getIcon() != null) {
					continue;
            	}
				String url = app.getIconUrl();
				if (url == null || url.length() == 0) {
					continue;
				}
                LogicParameter  parameter = new LogicParameter();
                parameter.put("url", app.getIconUrl());
                // The bmp_option flag is set so the result arrives as a Bitmap, which
                // mPurchasesIconCallback casts it to.
                parameter.put("bmp_option", true);
                parameter.put(KEY_APPLICATION_INFO, app);
                parameter.isSilentMode = true;
                logicManager.setQueue(LogicType.GET_IMAGE, mPurchasesIconCallback, parameter);
            }
			logicManager.startQueue();
		}
		
    /**
     * Clears the icon cache and queues an image load for each adapter row whose ApplicationInfo
     * has no icon and a non-empty URL. ApkData rows use their embedded appInfo.
     */
    private void startLoadAppIcons() {

        // Cleared on each call, so icons are cached again as loads complete.
        if (iconCacheMap == null) {
    	   iconCacheMap = new HashMap<String, Drawable>();
        } else {
           iconCacheMap.clear();
        }
        for (int handle = 0; handle < adapter.getCount(); ++handle) {
			ApplicationInfo info = null;
			Object object = adapter.getItem(handle);

			if (object instanceof ApkData) {
				info = ((ApkData) object).appInfo;
			} else if (object instanceof ApplicationInfo) {
				info = (ApplicationInfo) object;
			}
			
            if (info != null) {
                String url = info.getIcon_url();
                if (info.getIcon() == null && url != null && url.length() > 0) {
                    LogicParameter request = new LogicParameter();
                    request.put("url", info.getIcon_url());
                    request.put(KEY_APPLICATION_INFO, info);
                    request.isSilentMode = true;
                    logicManager.setQueue(LogicType.GET_IMAGE, loadAppIconCallback, request);
                }
            }
        }
        // Started once after every request is queued.
        logicManager.startQueue();
    }
    
	/**
	 * AppListを一新する
	 *
	 * @param isResume 一括アップデートのヘッダー表示を判定し直すか
	 */
	public void refreshList(boolean isResume) {
		// Does nothing before an adapter exists.
		if (adapter == null) {
			return;
		}
		
		// ソート用にリスト取得
		boolean removeHeader = false;
        KPackageManager pm = new KPackageManager(getApplicationContext());
        List<ApplicationInfo> applicationInfoList= adapter.getInstalledAppList();
        ApkInstallManager.getInstance().updateLocalVersion();
        adapter.updateLocalVersion();
        // Version-up apps are recomputed only when the adapter returns an installed list and
        // permission data has arrived.
        if(applicationInfoList != null && permissionList != null){
	        verUpAppList =  new ArrayList<ApplicationInfo>();
	     // 存在確認で、InstallerStub(IST)を見てVersionのみ比較する
            Context context = getApplicationContext();
            DownloadHelper dlHelper = new DownloadHelper(context);
            // Without the installer the old verUpAppList is replaced by an empty one, and the
            // header is left in place.
            if(dlHelper.hasKddiInstaller()){
	            // バージョンアップ対象アプリを抽出する
			    for(ApplicationInfo info : applicationInfoList){
	                String pkgName = info.getPackageName();
					// Installed (stub included), public and not deleted, with a local version
					// lower than the server's, means version-up. For example, local 4 and server
					// "6".
					boolean exists = pm.existsPackageWithStub(pkgName, true);
					if (exists && "1".equals(info.getPublicFlag()) &&
							!("9".equals(info.getDelFlag()))) {
						// バージョン情報を取得
						String verStr = info.getApplicationVersionCode();
						int version = KStringUtil.parseInt(verStr, -1);
						int version_local = pm.getVersionCode(pkgName);
						boolean versionUp = version_local < version;
						if (versionUp) {
							// バージョンアップアプリ
							verUpAppList.add(info);
						}
                     }
                }
	            // 一括アップデート不可、またはダウンロード中の場合はヘッダーを外す
	            if (!((enableBatchUpdate(permissionList, consentAppList) || resultListView==null)
	            		&& (!isResume || !ApkInstallManager.getInstance().existDownloadApkExcludeSilent()))) {
					// The header is removed when no app can be batch-updated while the list view
					// exists, or when this is a resume and a non-silent download is in progress.
					removeHeader = true;
				}
            }
				

			if (removeHeader) {//マイアプリからbutcahUpdateを削除
				resultListView.removeHeaderView(mButchUpdateView);
			}
			
        }
        // Runs on every call, with or without the version check.
        adapter.sortList();
        adapter.notifyDataSetChanged();
	}
    
    /**
	 * 履歴へ戻る
	 */
	private void historyBack() {
        // Leaving this screen simply finishes it.
        finish();
	}

    /**
     * When the layout has no myapps frame, the base class handles the mode. Otherwise the base is
     * always set to main contents, and the loading, content and error panes are toggled here.
     */
    @Override
    protected void setScreenMode(int status) {
    	FrameLayout frameLayout = (FrameLayout) findViewById(R.id.myapps);
    	if (frameLayout == null) {
    		super.setScreenMode(status);
    		return;
    	}
    	
        View vNowLoad = frameLayout.findViewById(R.id.myapplication_nowLoading);
        View vContent = frameLayout.findViewById(R.id.myapplication_content);
        View vError = frameLayout.findViewById(R.id.myapplication_error);
        // The base screen stays on content; the local panes show the real state.
        super.setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
        // 0:読み込み中 1:エラー 2:内容表示
        switch (status) {
        case SCREEN_MODE_LOADING:
            vNowLoad.setVisibility(View.VISIBLE);
            vContent.setVisibility(View.INVISIBLE);
            vError.setVisibility(View.INVISIBLE);
            break;
        case SCREEN_MODE_MAIN_CONTENTS:
            vNowLoad.setVisibility(View.INVISIBLE);
            vContent.setVisibility(View.VISIBLE);
            vError.setVisibility(View.INVISIBLE);
            break;
        case SCREEN_MODE_CONNECTION_ERROR:
            vNowLoad.setVisibility(View.INVISIBLE);
            vContent.setVisibility(View.INVISIBLE);
            vError.setVisibility(View.VISIBLE);
            break;
        // Any other mode leaves the three panes unchanged.
        default:
        	break;
        }
    }
    

    /**
     * Recursively clears image, progress, thumb and background drawables so views release them. A
     * null view does nothing; callers restore the batch button background afterwards.
     */
    public static final void cleanupView(final View v) {
        if (v instanceof ImageButton) {
            ((ImageButton)v).setImageDrawable(null);
        }
        else if (v instanceof ImageView) {
            ((ImageView)v).setImageDrawable(null);
        }
        else if (v instanceof SeekBar) {
            SeekBar s = ((SeekBar)v);
            s.setProgressDrawable(null);
            s.setThumb(null);
        }
        // Backgrounds are cleared on every view, not only on image views.
        if (v != null) {
        v.setBackgroundDrawable(null);
        }
        // Child count is read once, before recursing into each child.
        if (v instanceof ViewGroup) {
            final ViewGroup g = (ViewGroup)v;
            final int N = g.getChildCount();
            for (int i = 0 ; i < N ; i++) {
                cleanupView(g.getChildAt(i));
            }
	        }
    }

	/**
	 * Cancels both queued market-auth request types so a reload does not run beside an older one.
	 */
	protected void deleteGetMarketAuthLogic() {
		if (logicManager != null) {
			logicManager.cancelDeleteLogicAllQueue(LogicType.GET_MARKET_AUTH);
			logicManager.cancelDeleteLogicAllQueue(LogicType.GET_MARKET_AUTH_ON_DISP);
		}
	}
	
	/**
	 * Returns false; this class calls startResumeLogic itself on each path of onResumeSafety.
	 */
	@Override
	protected boolean isStartResumeLogic () {
		return false;
	}
	/**
	 * 送信パッケージ名リストの取得処理
	 */
    private void getPermissionNameList(final List<ApplicationInfo> verupAppList) {
        // Splits the version-up list into chunks of BASE_CONNECT_COUNT and queues one
        // permission-name request per chunk.
        final int splitCount = BASE_CONNECT_COUNT;
        final List<ApplicationInfo> picupApps = new ArrayList<ApplicationInfo>();
        final List<List<ApplicationInfo>> postAppsList = new ArrayList<List<ApplicationInfo>>();

        for (int I = 0; I < verupAppList.size(); I++) {
       		picupApps.add ( verupAppList.get(I));
            // Full chunks are copied because picupApps is cleared and reused for the next one.
            if (splitCount <= picupApps.size()) {
               // リクエスト数分格納
            	postAppsList.add(new ArrayList<ApplicationInfo>(picupApps));
               // リスト初期化
               picupApps.clear();
            }
        }
        // The last partial chunk passes picupApps itself, since it is not cleared again.
        if (0 < picupApps.size()) {
            // 最後尾リクエストセット
            postAppsList.add(picupApps);
        }
        
        // This appList is the chunk loop variable, not the field.
        for (List<ApplicationInfo> appList : postAppsList) {
        	final LogicParameter param = new LogicParameter();
            param.put("KEY_APP_INFO_LIST", appList);
            param.put("KEY_NOTIFY_EXCEPTION", false);
            param.isSilentMode = true;
            logicManager.setQueue(LogicType.POST_PERMISSION_NAME_LIST, mPermissionCallback, param);
            // The queue is started after each chunk is added.
            logicManager.startQueue();
        }
    }

    /**
     * Handles one chunk's permission result. On success it merges the permissions and requests
     * consent data for the same IDs. On failure it marks the chunk ready and redraws without
     * permission data.
     */
    private LogicCallback mPermissionCallback = new LogicCallback() {

        @Override
        public void taskEndCallback(final LogicType type, final LogicParameter param) throws AppException {
            // No parameter: only the remaining tabs and the timing log are handled; the chunk's
            // apps are not marked ready.
            if (param == null) {
                sendRemainIF(TAB_ALL);
		        putStartupTimingLog("マイアプリ画面操作可能");
		        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		        mTimingLogger = null;	
                return;
            }

            if (permissionList == null) {
                permissionList = new HashMap<String, List<String>>();
            }

            List<ApplicationInfo> list = (List<ApplicationInfo>)param.get("KEY_APP_INFO_LIST");
            List<String> appIdList = new ArrayList<String>();
            for (ApplicationInfo info : list) {
                appIdList.add(info.getApplicationId());
            }

            // Any nonzero code ends this chunk. IDs are recorded as errors unless the code is
            // RESULT_CODE_NOT_FIND, but the apps are still marked ready.
            int resultCode = param.getResultCode();
            // 処理中断でNGリターンが返った場合のみの対処
            if (resultCode != 0) {
                // Error IDs are later skipped by enableBatchUpdate.
                if (resultCode != XResult.RESULT_CODE_NOT_FIND) {
                    notifyErrorId(appIdList);
                }
                notifyReadyShowButton(appIdList);
                // Adapterに情報セットし、再描画
                showVerUpInfo(null, null);
                sendRemainIF(TAB_ALL);
		        putStartupTimingLog("マイアプリ画面操作可能");
		        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		        mTimingLogger = null;	
                return;
            }
            // 処理を継続する
            HashMap<String, List<String>> retMap =(HashMap<String, List<String>>) param.get("KEY_PERMISSION_LISTS");
            // Later chunks add their entries to the same map.
            for (Map.Entry<String, List<String>> entry : retMap.entrySet()) {
                permissionList.put(entry.getKey(), entry.getValue());
            }
            LogicParameter consentParam = new LogicParameter();
            consentParam.put("KEY_APPLICATION_ID_LIST", appIdList);
            consentParam.put("KEY_PERMISSION_LIST", retMap);
            consentParam.put("KEY_NOTIFY_EXCEPTION", false);
            consentParam.isSilentMode = true;
            // The consent request carries this chunk's IDs and permissions, so mConsentCallback
            // can finish the chunk.
            logicManager.interruptStart(LogicType.POST_APP_CONSENT_DETAIL_URL, mConsentCallback, consentParam);
            logicManager.startQueue();
        }

        @Override
        public void taskCancelCallback(final LogicType type, final LogicParameter param) {
            // Do Nothing
        }
        
    };
    
    /**
     * 同意情報URL取得
     */
    private LogicCallback mConsentCallback = new LogicCallback() {

        // Keeps only the consent entries whose consent changed, marks the chunk ready, and redraws
        // with its permissions and consent data.
        @Override
        public void taskEndCallback(final LogicType type, final LogicParameter param) throws AppException {

            // No parameter: only the remaining tabs and the timing log are handled.
            if (param == null) {
                sendRemainIF(TAB_ALL);
		        putStartupTimingLog("マイアプリ画面操作可能");
		        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		        mTimingLogger = null;
                return;
            }

            if (consentAppList == null) {
            	consentAppList = new ArrayList<ConsentApps>();
            }

            List<String> appIdList = (List<String>) param.get("KEY_APPLICATION_ID_LIST");
            HashMap<String, List<String>> retMap = (HashMap<String, List<String>>) param.get("KEY_PERMISSION_LIST");
            int resultCode = param.getResultCode();
            // Failure handling matches the permission callback, except this chunk's permissions
            // are still passed to the adapter.
            if (resultCode != 0) {
                if (resultCode != XResult.RESULT_CODE_NOT_FIND) {
                    notifyErrorId(appIdList);
                }
                notifyReadyShowButton(appIdList);
                // Adapterに情報セットし、再描画
                showVerUpInfo(retMap, null);
                sendRemainIF(TAB_ALL);
		        putStartupTimingLog("マイアプリ画面操作可能");
		        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		        mTimingLogger = null;
                return;
            }
            // A null list adds nothing, but the chunk is still marked ready.
            List<ConsentApps> retList = (List<ConsentApps>) param.get("KEY_CONSENT_APPLICATIONS");
            ConsentJudge consentJudge = new ConsentJudge(ActivityMyDownloads.this);
            if (retList != null) {
            	for (Iterator<ConsentApps> it = retList.iterator(); it.hasNext();){
            		ConsentApps app = it.next();
            		// Entries whose consent did not change are removed from the returned list
            		// before it is stored.
            		if (!consentJudge.hasChangeInConsents(app)) {
            			it.remove();
            		}
            	}
            	for (ConsentApps app : retList) {
            		consentAppList.add(app);
				}
            }

            // Marks the chunk ready before showVerUpInfo checks whether every app is ready.
            notifyReadyShowButton(appIdList);
            // Adapterに情報セットし、再描画
            showVerUpInfo(retMap, retList);
            sendRemainIF(TAB_ALL);
            putStartupTimingLog("マイアプリ画面操作可能");
	        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
	        mTimingLogger = null;
        }

        @Override
        public void taskCancelCallback(final LogicType type, final LogicParameter param) {
            // Do Nothing
        }
        
    };
    
    /**
     * 初期設定アプリで端末にインストールされていないアプリか判定する。
     * @param info アプリ情報
     * @return true：初期設定アプリで端末にインストールされていないアプリ、false：上記以外のアプリ
     */
    private boolean isInitAppNotInstalled(ApplicationInfo info, KPackageManager pm) {
    	// True only for initial-setting apps that are not on the device; myDownloadCallback
    	// removes these.
    	if (isInitApp(info) && !isInstalled(info, pm)) {
    		return true;
    	}
    	return false;
    }
    /**
     * 初期設定アプリか判定する。
     * @param info アプリ情報
     * @return true：初期設定アプリ、false：上記以外のアプリ
     */
    private boolean isInitApp(ApplicationInfo info) {
    	// 初期設定済アプリフラグ
    	String initialSettingAplFlg = info.getInitial_setting_apl_flg();
    	// SDAフラグ
    	String SdaFlg = info.getSda_flg();
    	// インストール日付
    	String InsertDate = info.getInsert_date();
    	// All three must hold: the setting flag is "1", the SDA flag is "9", and the insert date
    	// is null or empty.
    	if (INITIAL_SETTING_APL_FLG_YES.equals(initialSettingAplFlg) &&
    			SDA_FLG_NO.equals(SdaFlg) &&
    			(InsertDate == null || "".equals(InsertDate))) {
    		return true;
    	}
    	return false;
    }
    /**
     * アプリがインストールされているか判定する。
     * @param info アプリ情報
     * @return true：インストールされている、false：インストールされていない
     */
    private boolean isInstalled(ApplicationInfo info, KPackageManager pm) {
        // The second argument asks the package check to count the installer stub as present.
        return pm.existsPackageWithStub(info.getPackageName(), true);
    }

    /**
     * Returns true as soon as one version-up app qualifies. It must be outside the error ID list,
     * pass the permission-change check, and be absent from the consent list. An empty verUpAppList
     * gives false. The parameters shadow the fields of the same names.
     */
    private boolean enableBatchUpdate(HashMap<String, List<String>> permissionList, List<ConsentApps> consentAppList) {
        boolean result = false;
        KPackageManager pm = new KPackageManager(getApplicationContext());
        // verUpAppList must be non-null here.
        for (ApplicationInfo info : verUpAppList) {
            if (isErrorId(info.getApplicationId())) {
                continue;
            }
            // An app with no permission entry passes null to the package check.
            List<String> permissionInfoList = permissionList.get(info.getApplicationId());
            result = !pm.isNotCertifiedAndChangePermission(info.getPackageName(),
                    info.getCertified(), permissionInfoList);
            // An app that already has a consent entry cannot enable the batch button.
            if (result == true && consentAppList != null) {//変更があった場合　
                for (ConsentApps app : consentAppList) {//同意チェック済　ボタン無し
                    if (app.getAppId().equals(info.getApplicationId())) {
		                result = false;
                    }
                }
		    }
            if (result == true) {
                break;
            }
        }
        return result;
    }

    /**
     * Once every app is ready, the header's switcher advances to its next child if a batch update
     * is possible; otherwise the header is removed. The check uses the fields, while the arguments
     * only go to the adapter.
     */
    private void showVerUpInfo(HashMap<String, List<String>> permissionList, List<ConsentApps> consentAppList) {
    	// Stays false while any chunk is still pending.
    	if (isReadyShowButton() == true) { 
    	    if (enableBatchUpdate(this.permissionList, this.consentAppList) == true) { //アップデート可能アプリがあるか
        		ViewSwitcher viewSwitcher = ((ViewSwitcher)mButchUpdateView.findViewById(R.id.allupdate_button_switcher));
        		viewSwitcher.showNext();
        	} else {
        		resultListView.removeHeaderView(mButchUpdateView);
        	}
       }
       adapter.setPermissionMap(permissionList);
       adapter.setConsentAppsList(consentAppList);
       adapter.notifyDataSetChanged();
    }
    /**
     * NGリターンを受けたアプリIDを格納し、Adapterに渡す
     * @param appIdList NGアプリIDリスト
     */
    private void notifyErrorId(List<String> appIdList) {
        // The adapter receives only this chunk's IDs, while mErrorIdList collects IDs from every
        // chunk.
        if(adapter != null){
	        adapter.setErrorIdList(appIdList);
        }
        
		if (mErrorIdList == null) {
            mErrorIdList = new ArrayList<String>();
        }
		// Duplicates are not filtered out.
		for (String appId : appIdList) {
    		mErrorIdList.add(appId);
    	}
    }
    
    /**
     * 引数のアプリIDが存在しているか判定する  
     * @param appId アプリID
     * @return true:存在している　false:存在していない
     */
    private boolean isErrorId(String appId) {
        // Linear search; null before any error was recorded.
        if (mErrorIdList == null) {
            return false;
        }
    	for (String errorId : mErrorIdList) {
    	    if( errorId.equals(appId) ) {
    	         return true;
    	    }
    	}
    	return false;
    }
    
    /**
     * NG・OKリターンを受けたアプリIDのレディフラグをtrueにし、Adapterに渡す
     * @param appIdList アプリIDリスト
     */
    private void notifyReadyShowButton(List<String> appIdList) {
        // Also sets the show-button state on the adapter each time a chunk finishes.
        if (adapter != null) {
		    adapter.setReadyShowButton(appIdList);
		    adapter.setShowButton();
        }
        // Nested loop over all apps and the chunk's IDs; appList must be non-null.
        for (ApplicationInfo info : appList) {
        	for (String target : appIdList) {
        	    if( info.getApplicationId().equals(target) ) {
        	            info.setIsReady(true);
        	    }
        	}
        }       	
    }
    
    /**
     * True for an empty appList; a single not-ready app makes it false.
     */
    private boolean isReadyShowButton() {
    	for (ApplicationInfo info : appList) {
    		if (info.getIsReady() == false) {
    			return false;
    		}
    	}
    	return true;
    }

	/**
	 * Always writes the global startup log; the per-screen timer gets the entry only until it is
	 * ended and set to null.
	 */
	protected void putStartupTimingLog(final String _message) {
		KLog.putStartupTimingLog(_message);
        if (mTimingLogger != null) {
            KLog.putSimpleSubstanceTimingLogger(mTimingLogger, _message);
        }
	}
	
	/**
	 * The tab bar is hidden when is372() is true.
	 */
	@Override
	protected int getTabVisibility() {
		return (is372()) ? View.GONE : View.VISIBLE;
	}
    /**
     * The header is always shown on this screen.
     */
    @Override
    protected int getHeaderVisibility() {
        return View.VISIBLE;
    }
}
