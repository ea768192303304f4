/*
 * Loads a list of apps into a tab of the downloads screen, works out which installed apps have a
 * newer server version, and shows or hides a header with a batch update button. initializeList
 * starts a BU_DOWNLOAD_LIST request; its result in taskEndCallback fills mAppList, and
 * getUpdatableAppList picks the updatable apps. getConsentList then sends their ids in chunks, and
 * mConsentCallback marks each answered app ready and records consent changes and failed ids. Once
 * every item is ready, showVerUpInfo shows or removes the header. Icons come back through
 * GET_IMAGE jobs, and OnSmartPassSendResultListener receives the load outcome.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ViewSwitcher;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityDetail;
import com.lanretix.market.activity.ActivityMyDownloads;
import com.lanretix.market.activity.smartpass.ActivityDetail372;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramBuDownloadList;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.util.PassdayUtil;
import com.lanretix.market.xml.XResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements LogicCallback so that results of the list, image and update-once jobs it queues come
 * back to taskEndCallback and taskCancelCallback; consent replies go to the separate
 * mConsentCallback instead.
 */
public class SmartPassManager implements LogicCallback {

    /**
     * Screen modes passed to setScreenMode; each value makes exactly one of the loading, content
     * and error child views visible, and any other value leaves visibility unchanged.
     */
    protected static final int SCREEN_MODE_LOADING = 0;
    protected static final int SCREEN_MODE_MAIN_CONTENTS = 2;
    protected static final int SCREEN_MODE_CONNECTION_ERROR = 1;

    /**
     * The same key is used when queuing a GET_IMAGE job and when reading the result, so each
     * returned drawable can be matched back to its list item.
     */
    private static final String KEY_APPLICATION_INFO = "application_info";
    private static final String SMART_PASS_TAG = "SMART_PASS_TAG";
    private Activity mParent;

    /**
     * Filled from the BU_DOWNLOAD_LIST result and emptied in place by cleanUp. The isReady flag of
     * each item decides when the batch button can be judged.
     */
    private List<ApplicationInfo> mAppList = null; // auスマートぱすのアプリ一覧
    private List<ApplicationInfo> mUpdatableAppList = null; // 更新可能アプリ
    /**
     * Maps an app id to a list; the consent callback puts an empty list for every id of each
     * answered chunk. It stays null until the first reply, and enableBatchUpdate returns false
     * while it is null.
     */
    private HashMap<String, List<String>> permissionList = null;
    /**
     * Collects, across all chunks, the consent entries reported as changed; any app found here is
     * excluded from batch update. initializeList resets it to null.
     */
    private List<ConsentApps> consentAppList = null;

    /**
     * Inflated once in initialize. addList adds it as a list header when the adapter is in batch
     * mode; it is removed when an update starts or when no app qualifies.
     */
    private View mBatchUpdateView; //一括更新画面
    private AutoReloadListView mListView;
    private MyDownloadAdapter mAdapter;

    /**
     * True from the batch update click until setUpdateButtonEnable(true); while it is true,
     * update() removes the header.
     */
    private boolean mIsUpdating = false;
    private OnUpdateListener mUpdateListener = null;
    private OnSmartPassSendResultListener mSendResultListener = null;
    /**
     * Ids from consent chunks that failed with a code other than not-found; enableBatchUpdate
     * skips these apps.
     */
    private List<String> mErrorIdList = null;
    /**
     * Gate for setListAdapter, which does nothing until this is true. Only addList sets it, the
     * first time it runs with a non-empty list, and this class never sets it back to false.
     */
    private boolean finishNeedHeaderJudge = false;
    /**
     * Chooses the header layout, the detail activity, the referrer strings and the update_mode
     * value (3 instead of 1).
     */
    private boolean mIs372 = false;

    /**
     * onStart is called after a batch update is queued; onFinish is called when the UPDATE_ONCE
     * callback arrives.
     */
    public static interface OnUpdateListener {
        public void onStart();

        public void onFinish();
    }
    /**
     * onSendSuccess fires for an empty list, for no updatable apps, or once per consent reply, so
     * it can arrive several times per load; onSendError fires when the list request is cancelled.
     */
    public static interface OnSmartPassSendResultListener {
        public void onSendSuccess();

        public void onSendError(LogicType logicType, LogicParameter parameter);
    }

    private LogicManager mLogicManager;
    private View mRootView;

    /**
     * コンストラクタ
     * 
     * @param context
     *            呼び出し元
     * @param view
     *            "スマートパス"タブのView
     */
    public SmartPassManager(Activity context, View view, LogicManager logic) {
        mLogicManager = logic;
        mParent = context;
        mRootView = view;
        initialize();
    }

    /**
     * mIs372 has to be assigned before initialize, because initialize reads it to pick the adapter
     * mode and the header layout.
     */
    public SmartPassManager(Activity context, View view, LogicManager logic, boolean is372) {
        mLogicManager = logic;
        mParent = context;
        mRootView = view;
        mIs372 = is372;
        initialize();
    }

    /**
     * Builds the adapter only when the parent is an ActivityMyDownloads. It finds the list view,
     * inflates the header, wires the click listeners and starts in loading mode.
     */
    private void initialize() {
        ActivityMyDownloads parent = null;
        if (mParent instanceof ActivityMyDownloads) {
            parent = (ActivityMyDownloads) mParent;
        }
        if (parent != null) {
            mAdapter = new MyDownloadAdapter(parent, mOnErrorListener,
                    mLogicManager,
                    MyDownloadAdapter.FILTER_SMART_PASS_APPS, false, mIs372);
        }

        mListView = (AutoReloadListView) mRootView
                .findViewById(R.id.myapplication_list);
        // setup for batchUpdateView
        LayoutInflater inflater = (LayoutInflater) mParent
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        if (mIs372) {
            mBatchUpdateView = inflater.inflate(R.layout.batch_update_372, null);
        } else {
            mBatchUpdateView = inflater.inflate(R.layout.batch_update, null);
        }

        mListView.setEmptyView(mRootView
                .findViewById(R.id.myapplication_empty));
        mListView.setSelector(R.drawable.list_selector);
        mListView.setOnItemClickListener(mItemClickListener);
        // The gate is still false at this point, so this call does not attach the adapter; addList
        // attaches it later.
        setListAdapter(mAdapter);
        View updateButton = mBatchUpdateView
                .findViewById(R.id.myapplication_batch_update);
        updateButton.setOnClickListener(mClickListener);
        setScreenMode(SCREEN_MODE_LOADING, mRootView);
    }

    /**
     * Resets the update and error state and either requests the list from the server or, when
     * neither condition holds, shows what the adapter holds and reports success at once.
     */
    public void initializeList() {
        mIsUpdating = false;
        cleanUp();
        consentAppList = null;
        mErrorIdList = null;
        
        // BUフラグを取得
        DataManager data = DataManager.getInstance();
        String buFlag = data.getBuFlag();
        if ("1".equals(buFlag) || PassdayUtil.isPassday(mParent, true)) {
            // 対象者に対してダウンロードの実行

            TelegramBuDownloadList.LogicParameterBuDownloadList parameter = new TelegramBuDownloadList.LogicParameterBuDownloadList();
            // サイレントモードで実行
            parameter.isSilentMode = true;
            // BUフラグを設定する
            if ("1".equals(buFlag)) {
                // The flag sent is "1" when the stored flag is "1"; otherwise this branch was
                // reached only through PassdayUtil, and "9" is sent.
                parameter.setBuFlg("1");
            } else {
                parameter.setBuFlg("9");
            }
            // The reply arrives in taskEndCallback, or in taskCancelCallback if the request is
            // cancelled; loading mode stays on until then.
            mLogicManager.interruptStart(LogicType.BU_DOWNLOAD_LIST, this,
                    parameter);
            setScreenMode(SCREEN_MODE_LOADING, mRootView);
        } else {
            // No request is made on this path, so batch update is switched off and the adapter is
            // only re-sorted and redrawn.
            mAdapter.setBatchUpdate(false);
            mAdapter.sortList();
            mAdapter.notifyDataSetChanged();
            setScreenMode(SCREEN_MODE_MAIN_CONTENTS, mRootView);
            sendSuccess();
        }
    }

    /**
     * Recomputes the updatable list from mAppList. Once the adapter shows the button and is ready,
     * it drops the header while an update runs or when no app qualifies. It then refreshes
     * installed versions and order.
     */
    public void update() {
        mUpdatableAppList = getUpdatableAppList(mAppList);
        if (null != mAdapter && mAdapter.isShowButton() && mAdapter.isReadyShowButton()) {
            if (mIsUpdating
                    || !enableBatchUpdate(mParent.getApplicationContext(), permissionList, mUpdatableAppList, consentAppList)) {
                // ボタン非表示
                mListView.removeHeaderView(mBatchUpdateView);
            }
        }
        if (null != mAdapter) {
            mAdapter.updateLocalVersion();
            mAdapter.sortList();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the adapter while keeping the first visible row and the show-button state. The new
     * adapter is rebuilt from the stored list and consent state, the scroll position is restored,
     * and update() runs last.
     */
    public void updateWithRemakeAdapter() {
        int position = mListView.getFirstVisiblePosition();

        MyDownloadAdapter oldAdapter = mAdapter;
        boolean isShowButton = false;
        if (null != oldAdapter) {
            isShowButton = oldAdapter.isShowButton();
        }

        mAdapter = null;
        setListAdapter(null);
        mListView.removeAllViewsInLayout();
        remakeMyDownloadAdapter(isShowButton);
        setListAdapter(mAdapter);
        mListView.invalidateViews();
        mListView.setSelection(position);
        update();
    }

    /**
     * Copies the stored list, permission map, consent list and error ids into a fresh adapter.
     * Batch mode defaults to true while the adapter is not yet ready and is computed by
     * enableBatchUpdate otherwise.
     */
    private void remakeMyDownloadAdapter(boolean isShowButton) {
        ActivityMyDownloads parent = null;
        if (mParent instanceof ActivityMyDownloads) {
            parent = (ActivityMyDownloads) mParent;
        }

        if (parent != null) {
            mAdapter = new MyDownloadAdapter(parent, mOnErrorListener,
                    mLogicManager,
                    MyDownloadAdapter.FILTER_SMART_PASS_APPS, false, mIs372);
        }
        if (null != mAppList) {
            mAdapter.add(mAppList);
        }
        boolean isBatchUpdate = true;
        if (mAdapter.isReadyShowButton()) {
            isBatchUpdate = enableBatchUpdate(mParent.getApplicationContext(), permissionList, mUpdatableAppList, consentAppList);
        }
        mAdapter.setPermissionMap(permissionList);
        mAdapter.setConsentAppsList(consentAppList);
        mAdapter.setBatchUpdate(isBatchUpdate);
        mAdapter.setErrorIdList(mErrorIdList);

        if (isShowButton) {
            mAdapter.setShowButton();
        }
    }

    /**
     * Detaches the adapter (only once the setListAdapter gate is open), drops the child views, and
     * clears the adapter and mAppList. The clear empties the list object that came from the logic
     * result.
     */
    public void cleanUp() {

        if (null != mListView) {
            setListAdapter(null);
            mListView.removeAllViewsInLayout();
        }

        if (null != mAdapter) {
            mAdapter.clear();
        }

        if (null != mAppList) {
            mAppList.clear();
        }
    }

    /**
     * Drops the view and adapter references after cleanUp so that the tab's view tree can be
     * released.
     */
    public void onDestroy() {
        cleanUp();
        ActivityMyDownloads.cleanupView(mRootView);
        mAdapter = null;
        mListView = null;
        mBatchUpdateView = null;
        mRootView = null;
    }

    /**
     * Logs every adapter error; only an InstallerDisabledException also shows the dialog that
     * finishes the activity.
     */
    private MyDownloadAdapter.OnErrorListener mOnErrorListener = new MyDownloadAdapter.OnErrorListener() {
        @Override
        public void onError(Throwable exception) {
            KLog.d(SMART_PASS_TAG, exception.getMessage());
            if (exception instanceof InstallerDisabledException) {
                DownloadUtil
                        .showInstallerDisabledDialogAndFinish(mParent);
            }
        }
    };

    /** クリックされたアプリケーションの詳細へ遷移 */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        // The click position counts header rows, so the header count is subtracted; with the batch
        // header present, position 1 maps to adapter item 0. An ApkData item uses its appInfo, and
        // any other item type or a null info does nothing.
        public void onItemClick(AdapterView<?> listView, View view,
                int position, long id) {
            KLog.d(SMART_PASS_TAG, "Update Appli : " + listView + ":" + position);
            if (mParent.isFinishing()) {
                return;
            }
            final int headerViewsCount = mListView.getHeaderViewsCount();
            // アプリ詳細Activityを呼び出す
            final int realPosition = position - headerViewsCount;
            final Object itemAtPosition = mAdapter.getItem(realPosition);
            ApplicationInfo info = null;
            Intent intent;
            if(itemAtPosition instanceof ApkData)
            {
                final ApkData item = (ApkData) itemAtPosition;
                info = item.appInfo;
            }
            else if (itemAtPosition instanceof ApplicationInfo)
            {
                info = (ApplicationInfo) itemAtPosition;
            }

            if (null == info) {
                return;
            }

            intent = createIntentForAppDetail(info);

            ((ActivityMyDownloads)mParent).startMarketActivity(intent);
        }
    };
    /**
     * Checks the installer first. It then sends every ApplicationInfo item in the adapter,
     * skipping other item types, as one UPDATE_ONCE job, hides the header, marks the update
     * running and calls onStart.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            KLog.d(SMART_PASS_TAG, "Batch Update Started.");
            // インストール許可不可ユーザの場合ダイアログを出して何もしない
            if (!ApkInstallManager.getInstance().isInstallerEnabled()) {
                DownloadUtil
                        .showInstallerDisabledDialogAndFinish(mParent);
                return;
            }
            if (R.id.myapplication_batch_update == v.getId()) {
                List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    Object item = mAdapter.getItem(i);
                    if (item instanceof ApplicationInfo) {
                        list.add((ApplicationInfo) item);
                    }
                }

                LogicParameter parameter = new LogicParameter();
                parameter.put("app_list", list);
                if(mIs372)
                    parameter.put("update_mode", 3);
                else
                    parameter.put("update_mode", 1);
                mLogicManager.setQueue(LogicType.UPDATE_ONCE, SmartPassManager.this,
                        parameter);
                mLogicManager.startQueue();
                mIsUpdating = true;
                mListView.removeHeaderView(mBatchUpdateView);
                if (mUpdateListener != null) {
                    mUpdateListener.onStart();
                }
            }
        }
    };

    /**
     * スマートパスタブ表示の画面モード変更
     */
    private void setScreenMode(int mode, View view) {
        // onDestroy nulls mRootView, so a late call returns here instead of looking up views.
        if (view == null) {
            return;
        }

        View loadingView = view.findViewById(R.id.myapplication_nowLoading);
        View contentView = view.findViewById(R.id.myapplication_content);
        View errorView = view.findViewById(R.id.myapplication_error);

        switch (mode) {
        case SCREEN_MODE_MAIN_CONTENTS:
            loadingView.setVisibility(View.INVISIBLE);
            contentView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.INVISIBLE);
            break;
        case SCREEN_MODE_CONNECTION_ERROR:
            loadingView.setVisibility(View.INVISIBLE);
            contentView.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.VISIBLE);
            break;
        case SCREEN_MODE_LOADING:
            loadingView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.INVISIBLE);
            break;
        }
    }

    /**
     * Besides building the intent, it sets the detail type on the DataManager singleton: "bu" when
     * the provide target is "1", otherwise "general".
     */
    private Intent createIntentForAppDetail(ApplicationInfo info) {
        Intent intent = null;
        if(mIs372)
            intent = new Intent(mParent.getApplicationContext(), ActivityDetail372.class);
        else
            intent = new Intent(mParent.getApplicationContext(), ActivityDetail.class);
        intent.putExtra("ID_APPLICATION",
                info.getApplicationId());
        intent.putExtra("ID_MY_DOWNLOAD", true);
        intent.putExtra("provide_target", "1");
        String detailType = "1".equals(info.getProvideTarget()) ? "bu" : "general";
        DataManager.getInstance().setDetailType(detailType);

        // ReferrerIdを変える

        String method_flg = info.getMethod_flg();
        String install_flg = info.getInstall_flg();

        // Only method_flg "2" or "3" together with install_flg "1" selects the install-waiting
        // referrer; every other pair, for example "2" with "0", falls back to the my-download
        // referrer of the same mode.
        String refererId;
        if(mIs372)
        {
            if ("2".equals(method_flg) || "3".equals(method_flg)) {
                if ("1".equals(install_flg)) {
                    refererId = mParent.getString(R.string.referer_id_install_waiting_for_smartpass_372);
                }else{
                    refererId = mParent.getString(R.string.referer_id_my_download_for_smartpass_372);
                }
            } else {
                refererId = mParent.getString(R.string.referer_id_my_download_for_smartpass_372);
            }
        }
        else {
            if ("2".equals(method_flg) || "3".equals(method_flg)) {
                if ("1".equals(install_flg)) {
                    refererId = mParent.getString(R.string.referer_id_install_waiting_for_smartpass);
                } else {
                    refererId = mParent.getString(R.string.referer_id_my_download_for_smartpass);
                }
            } else {
                refererId = mParent.getString(R.string.referer_id_my_download_for_smartpass);
            }
        }

        intent.putExtra("ID_REFERER", refererId);
        return intent;
    }

    /**
     * Same effect as showErrorScreen.
     */
    public void setErrorScreen() {
        setScreenMode(SCREEN_MODE_CONNECTION_ERROR, mRootView);
    }

    /**
     * Returns true as soon as one app that is not in the error list passes the KPackageManager
     * check and is not in the consent list. It returns false for an empty or null list or a null
     * permission map. Ids that have not been answered yet give a null diff list to the check.
     */
    private boolean enableBatchUpdate(Context context, HashMap<String, List<String>> permissionList, List<ApplicationInfo> list, List<ConsentApps> consentAppList) {
        if (list == null || permissionList == null) {
            return false;
        }
        boolean enableBatchUpdate = false;
        for (ApplicationInfo info : list) {
            if (isErrorId(info.getApplicationId())) {
                continue;
            }
            List<String> diffPermissions = permissionList.get(info.getApplicationId());
            KPackageManager packageManager = new KPackageManager(context);
            enableBatchUpdate = !packageManager.isNotCertifiedAndChangePermission(info.getPackageName(), info.getCertified(), diffPermissions);
            if (enableBatchUpdate && consentAppList != null) {
                for (ConsentApps consentApp : consentAppList) {
                    if (consentApp.getAppId().equals(info.getApplicationId())) {
                        // 利用規約に変更があるアプリは一括更新の対象外
                        enableBatchUpdate = false;
                    }
                }
            }
            if (enableBatchUpdate) {
                break;
            }
        }
        return enableBatchUpdate;
    }

    /**
     * With a non-empty list and live views, it adds the header when the adapter is in batch mode,
     * opens the adapter gate, attaches the adapter, shows the content and queues icon loads.
     * Otherwise it only switches to content mode.
     */
    private void addList(List<ApplicationInfo> list) {


        if ((list != null) && (list.size() > 0)
                && (mListView != null) && (null != mAdapter)) {
            if (mAdapter.isBatchUpdate()) {
                mListView.addHeaderView(mBatchUpdateView);
            }

            // This has to come before the setListAdapter call below, which would otherwise do
            // nothing.
            finishNeedHeaderJudge = true;

            mAdapter.updateLocalVersion();
            setListAdapter(mAdapter);
            setScreenMode(SCREEN_MODE_MAIN_CONTENTS, mRootView);

            KLog.d("SmartPassManager","マイアプリ[auスマートパス]リスト表示");

            addIcons(list);
        }
        else {
            setScreenMode(SCREEN_MODE_MAIN_CONTENTS, mRootView);
        }
    }

    /**
     * 個々のアイコンについてLogicを使ってイメージを取得する
     * 
     * @param actInfoList
     */
    private void addIcons(List<ApplicationInfo> actInfoList) {
        // Queues one silent GET_IMAGE job per app, carrying its URL and the item itself, then
        // starts the queue once; each result is handled in taskEndCallback.
        for (ApplicationInfo act : actInfoList) {
            LogicParameter param = new LogicParameter();
            param.put("url", act.getIcon_url());
            param.put(KEY_APPLICATION_INFO, act);
            param.isSilentMode = true;
            mLogicManager.setQueue(LogicType.GET_IMAGE, this, param);
        }
        mLogicManager.startQueue();
    }

    /**
     * Items that can never be updatable are marked ready right away. Updatable items are left
     * unready until their consent chunk is answered. For example, server code "12" against
     * installed 10 is updatable, while a code that fails to parse becomes -1 and is skipped.
     */
    private List<ApplicationInfo> getUpdatableAppList(List<ApplicationInfo> list) {
        List<ApplicationInfo> updatableAppList = new ArrayList<ApplicationInfo>();
        if (null == list)
            return updatableAppList;

        KPackageManager kPackageManager = new KPackageManager(mParent.getApplicationContext());

        DownloadHelper helper = new DownloadHelper(mParent.getApplicationContext());
        // When the helper's installer check fails, an empty list comes back and no item is marked
        // ready here.
        if (!helper.hasKddiInstaller()) {
            return updatableAppList;
        }

        for (ApplicationInfo appInfo : list) {
            //配信対応外
            if (!"1".equals(appInfo.getPublicFlag()) || "9".equals(appInfo.getDelFlag())) {
                appInfo.setIsReady(true);
                continue;
            }

            String packageName = appInfo.getPackageName();
            // アプリ内部のバージョンを先に取得
            final int applicationVersionCode = KStringUtil.parseInt(appInfo.getApplicationVersionCode(), -1);

            int localVersionCode = kPackageManager.getVersionCodeWithStub(packageName);

            // バージョン比較できない場合は更新対象にしない
            if (applicationVersionCode < 0 || localVersionCode < 0) {
                appInfo.setIsReady(true);
            } else if (localVersionCode < applicationVersionCode) {
                updatableAppList.add(appInfo);
            } else {
                appInfo.setIsReady(true);
            }

        }
        return updatableAppList;
    }

    /**
     * Ignores every result once the parent activity is finishing, then dispatches on the job type.
     */
    @Override
    public void taskEndCallback(LogicType type, LogicParameter parameter)
            throws AppException {

        if (null == mParent || mParent.isFinishing()) {
            return;
        }

        if (LogicType.BU_DOWNLOAD_LIST == type) {
            // BUのダウンロード対象取得が完了したらコールバックされる

            // リスト作成時のマイアプリ状態を保持
            mAppList = (ArrayList<ApplicationInfo>) parameter
                    .get("KEY_APPLICATION_LIST");

            // リストが無ければ終了
            if (mAppList == null || mAppList.size() == 0) {
                setScreenMode(SCREEN_MODE_MAIN_CONTENTS, mRootView);
                sendSuccess();
                return;
            }
            mUpdatableAppList = getUpdatableAppList(mAppList);
            // When updatable apps exist, batch mode is on and consent requests are sent. Otherwise
            // all items are marked ready, the button state is set and success is reported. In both
            // cases the list is then added, sorted and shown through addList.
            if (mUpdatableAppList.size() > 0) {
                mAdapter.setBatchUpdate(true);
                // ここで、更新可能アプリの利用規約変更チェックのためのHTTP通信を複数回に分けて行う
                getConsentList( mUpdatableAppList );
            } else {
                mAdapter.setBatchUpdate(false);
                for (ApplicationInfo appInfo : mAppList) {
                    appInfo.setIsReady(true);
                }
                mAdapter.setShowButton();
                sendSuccess();
            }
            mAdapter.add(mAppList);

            // 並び替え
            mAdapter.sortList();
            mAdapter.notifyDataSetChanged();
            addList(mAppList);
        } else if (LogicType.GET_IMAGE == type) {
            // 非同期画像取得してきた時コールバック:drawableにイメージがあれば取得できたと判断
            Drawable d = (Drawable) parameter
                    .get("drawable");
            // A null drawable means the image was not fetched, so neither the item nor the order
            // changes.
            if (d == null) {
                return;
            }
            // アイコンを当てはめるアイテムを更新
            ApplicationInfo app_info = (ApplicationInfo) parameter
                    .get(KEY_APPLICATION_INFO);
            if (app_info != null) {
                // Clears the drawable's callback before it is stored on the item, so that it is
                // not tied to a previous view.
                d.setCallback(null);
                app_info.setIcon(d);
            }
            // 並び替え
            mAdapter.sortList();
            mAdapter.notifyDataSetChanged();
        } else if (LogicType.UPDATE_ONCE == type){
            // 一括アップデート処理実行後のコール.
            if (null != mUpdateListener) {
                mUpdateListener.onFinish();
            }
        }

    }

    @Override
    public void taskCancelCallback(LogicType type, LogicParameter parameter) {
        if (null == mParent || mParent.isFinishing()) {
            return;
        }
        // auスマートパスのダウンロード対象取得でコールバックされる
        if (LogicType.BU_DOWNLOAD_LIST == type) {
            cleanUp();
            setScreenMode(SCREEN_MODE_CONNECTION_ERROR, mRootView);
            sendError(type, parameter);
        }
    }

    /** エラー時の画面を表示する */
    public void showErrorScreen() {
        setScreenMode(SCREEN_MODE_CONNECTION_ERROR, mRootView);
    }

    public void setUpdateListener(OnUpdateListener listener) {
        mUpdateListener = listener;
    }

    /**
     * Stores the inverse of the flag, so passing false removes the header through update().
     */
    public void setUpdateButtonEnable(boolean isEnable) {
        mIsUpdating = !isEnable;
        update();
    }

    /**
     * リストのアイテムから、その利用規約の有無をアプリIDごとに取得する
     */
    private void getConsentList(List<ApplicationInfo> list) {
        List<String> appIdList = new ArrayList<String>();
        List<List<String>> appIdListList = new ArrayList<List<String>>();
        for ( int i = 0; i < list.size(); i++ )
        {
            appIdList.add( list.get(i).getApplicationId() );
            // 50個ずつ送る。
            if ( 50 <= appIdList.size() ) {
                // 送出パラメータリストに保持する
                appIdListList.add( new ArrayList<String>( appIdList ) );
                appIdList.clear();
            }
        }
        if ( appIdList.size() > 0) {
            // 送出パラメータリストに保持する
            appIdListList.add( appIdList );
        }

        // ここである程度の数に分割されたものに対して、処理を行う
        for ( List<String> appIdListTarget: appIdListList ) {
            LogicParameter parameter = new LogicParameter();
            // アプリID
            parameter.put( "KEY_APPLICATION_ID_LIST", appIdListTarget );
            parameter.put( "KEY_NOTIFY_EXCEPTION", false );
            // サイレントモードを指定
            parameter.isSilentMode = true;
            // Each chunk is a separate silent request whose reply reaches mConsentCallback, so
            // replies are handled one chunk at a time.
            mLogicManager.interruptStart( LogicType.POST_APP_CONSENT_DETAIL_URL, mConsentCallback, parameter );
            // リストに乗っている分をリクエストに送出する。
            mLogicManager.startQueue();
        }
    }

    /**
     * For each answered chunk it seeds both maps with an empty list per id. A failure records the
     * error ids unless the code is not-found; a success keeps only the entries that ConsentJudge
     * reports as changed. Either way the chunk's apps are marked ready, the header is re-judged
     * and success is reported. A cancelled chunk does nothing, so its apps never become ready.
     */
    private LogicCallback mConsentCallback = new LogicCallback() {
        @SuppressWarnings("unchecked")
        @Override
        public void taskEndCallback(LogicType type, LogicParameter parameter)
                            throws AppException {

            if (parameter == null) {
                return;
            }

            if (permissionList == null) {
                permissionList = new HashMap<String, List<String>>();
            }

            if (consentAppList == null) {
                consentAppList = new ArrayList<ConsentApps>();
            }

            HashMap<String, List<String>> diffPermissionList = new HashMap<String, List<String>>();
            List<String> appIds = (List<String>) parameter.get("KEY_APPLICATION_ID_LIST");
            for (String appIdLatest : appIds) {
                permissionList.put(appIdLatest, new ArrayList<String>());
                diffPermissionList.put(appIdLatest, new ArrayList<String>());
            }

            int apiResultCode = parameter.getResultCode();
            if( apiResultCode != XResult.RESULT_CODE_SUCCESS ) {
                if( XResult.RESULT_CODE_NOT_FIND != apiResultCode ) {
                    // 404以外のエラーはエラーIDとして保持する
                    notifyErrorId(appIds);
                }
                //consentAppListはセットされない。
                notifyReadyShowButton(appIds);
                showVerUpInfo(diffPermissionList, null);
                sendSuccess();
                return;
            }

            // Entries without a change are removed in place with the iterator before they are
            // appended to the shared consentAppList.
            List<ConsentApps> consentApplist = (List<ConsentApps>) parameter.get("KEY_CONSENT_APPLICATIONS");
            ConsentJudge util = new ConsentJudge(mParent);
            // 利用規約に変更があるもののみを対象とする
            if (consentApplist != null) {
                Iterator<ConsentApps> it = consentApplist.iterator();
                while(it.hasNext()) {
                    ConsentApps info = it.next();
                    boolean hasChange = util.hasChangeInConsents(info);
                    if (!hasChange) {
                        it.remove();
                    }
                }

                for (ConsentApps info : consentApplist) {
                    consentAppList.add(info);
                }
            }

            notifyReadyShowButton(appIds);
            showVerUpInfo(diffPermissionList, consentApplist);
            sendSuccess();
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter parameter) {
        }
    };

    /**
     * Judges the header only after every item is ready, that is, after all chunks have answered.
     * The parameter hides the field of the same name: enableBatchUpdate reads the field, while the
     * adapter receives this chunk's map of empty lists and its filtered consent list, which is
     * null on failure.
     */
    private void showVerUpInfo(HashMap<String , List<String>> permissionList, List<ConsentApps> consentApplist) {
        boolean isBatchUpdate = false;
        if(isReadyShowButton()){
            isBatchUpdate = enableBatchUpdate(mParent, this.permissionList, mUpdatableAppList, consentAppList);
            if(isBatchUpdate){
                ViewSwitcher updateButton = (ViewSwitcher) mBatchUpdateView.findViewById(R.id.allupdate_button_switcher);
                // Shows the switcher's button child once at least one app qualifies for batch
                // update; selecting it by index keeps it shown when the list is loaded again.
                updateButton.setDisplayedChild(1);

            }else{
                // ボタン非表示
                mListView.removeHeaderView(mBatchUpdateView);
            }
        }
         mAdapter.setPermissionMap(permissionList);
         mAdapter.setConsentAppsList(consentApplist);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter receives only this chunk's ids, while mErrorIdList keeps adding ids from every
     * failed chunk.
     */
    private void notifyErrorId(List<String> appIdList) {
        if (null != mAdapter) {
            mAdapter.setErrorIdList(appIdList);
        }
        if (null == mErrorIdList) {
            mErrorIdList = new ArrayList<String>();
        }
        for (String targetId : appIdList) {
            mErrorIdList.add(targetId);
        }
    }

    private boolean isErrorId(String targetId) {
        if (null == mErrorIdList) {
            return false;
        }
        for (String errorId : mErrorIdList) {
            if (errorId.equals(targetId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks as ready each item of mAppList whose id is in the chunk, comparing every item with
     * every id, and lets the adapter show its button.
     */
    private void notifyReadyShowButton(List<String> appIdList) {
        if (null != mAdapter) {
            mAdapter.setReadyShowButton(appIdList);
            mAdapter.setShowButton();
        }
        for (ApplicationInfo info: mAppList) {
            for (String id: appIdList) {
                if (info.getApplicationId().equals(id)) {
                    info.setIsReady(true);
                }
            }
        }
    }

    /**
     * Returns true when no item is still unready, which includes an empty list.
     */
    private boolean isReadyShowButton() {
        boolean isReady = true;
        for (ApplicationInfo info: mAppList) {
            if (false == info.getIsReady()) {
                isReady = false;
                break;
            }
        }
        return isReady;
    }

    /**
     * Despite its name, the listener set here receives both success and error results.
     */
    public void setSendErrorListener(OnSmartPassSendResultListener listener) {
        mSendResultListener = listener;
    }

    private void sendSuccess() {
        if (null != mSendResultListener) {
            mSendResultListener.onSendSuccess();
        }
    }

    private void sendError(LogicType type, LogicParameter parameter) {
        if (null != mSendResultListener) {
            mSendResultListener.onSendError(type, parameter);
        }
    }

    /**
     * Does nothing until addList has opened the gate; after that it attaches the given adapter, or
     * null, whenever the list view still exists.
     */
    private void setListAdapter(ListAdapter adapter) {
        if (!finishNeedHeaderJudge) {
            return;
        }

        if (null != mListView) {
            mListView.setAdapter(adapter);
        }
    }
}
