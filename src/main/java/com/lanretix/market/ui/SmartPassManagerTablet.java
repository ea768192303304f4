/*
 * Runs the tablet list of downloaded apps under the smart pass filter: it loads the app list
 * through the logic manager, works out which installed apps have a newer server version, fetches
 * consent and permission data for those apps in chunks, and decides whether the batch-update
 * button and its switcher are shown. initializeList either shows the content panel at once or
 * starts a BU_DOWNLOAD_LIST request whose result arrives in taskEndCallback. That callback fills
 * the adapter, queues icon fetches and starts the consent requests. mConsentCallback then marks
 * each chunk's apps ready, and once every app is ready, showVerUpInfo settles the switcher. Shared
 * state is mAppList with its per-app ready flags, permissionList, consentAppList and mErrorIdList;
 * results reach the host through the two listener interfaces.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityDetail;
import com.lanretix.market.activity.ActivityMyDownloadsTablet;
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
 * The logic manager calls back here for BU_DOWNLOAD_LIST, GET_IMAGE and UPDATE_ONCE results;
 * consent requests use the separate mConsentCallback instead.
 */
public class SmartPassManagerTablet implements LogicCallback {

    /**
     * Modes passed to setScreenMode; each mode makes exactly one of the loading, error and content
     * panels visible.
     */
    protected static final int SCREEN_MODE_LOADING = 0;
    protected static final int SCREEN_MODE_CONNECTION_ERROR = 1;
    protected static final int SCREEN_MODE_MAIN_CONTENTS = 2;
    
    private static final String SMART_PASS_TAG = "SMART_PASS_TAG";
    /**
     * Each icon request carries its ApplicationInfo under this key, so the GET_IMAGE result can be
     * attached to the right app.
     */
    private static final String KEY_APPLICATION_INFO = "application_info";
    
    private LogicManager mLogicManager;
    private Activity mParent;
    private View mRootView;
    private MyDownloadAdapterTablet mAdapter;
    private View mBatchUpdateButton;
    private AutoReloadGridView mGridView;

    /**
     * Full list from the last BU_DOWNLOAD_LIST result, or null before the first one;
     * notifyReadyShowButton and isReadyShowButton iterate it directly, so consent results are only
     * handled after it has been set.
     */
    private List<ApplicationInfo> mAppList = null;
    /**
     * Subset of mAppList whose installed version code is lower than the server's, rebuilt by
     * getUpdatableAppList.
     */
    private List<ApplicationInfo> mUpdatableAppList = null;
    
    /**
     * Keyed by application id and created lazily by the first consent result; while it is null,
     * enableBatchUpdate returns false.
     */
    private HashMap<String, List<String>> permissionList = null;
    /**
     * Accumulates, across consent chunks, the apps whose consents changed; any app found here
     * cannot enable batch update.
     */
    private List<ConsentApps> consentAppList = null;
    /**
     * Cached visibility, applied to the button by setUpdateButtonEnable and the click handler
     * rather than by update itself.
     */
    private int mUpdateButtonVisiblity = View.GONE;
    /**
     * Set when a batch update starts or setUpdateButtonEnable(false) is called, and reset only by
     * initializeList; while true, update keeps the button hidden.
     */
    private boolean mIsUpdating = false;
    private OnUpdateListener mUpdateListener = null;
    private OnSmartPassSendResultListener mSendResultListener = null;
    private List<String> mErrorIdList = null;

    /**
     * Selects the adapter mode, the referer string variant and update_mode 3 instead of 1.
     */
    private boolean mIs372 = false;

    /**
     * Leaves mIs372 false; both constructors finish with initialize.
     */
    public SmartPassManagerTablet(Activity parent, View view, LogicManager lm) {
        mLogicManager = lm;
        mParent = parent;
        mRootView = view;
        initialize();
    }

    public SmartPassManagerTablet(Activity parent, View view, LogicManager lm, boolean is372) {
        mLogicManager = lm;
        mParent = parent;
        mRootView = view;
        mIs372 = is372;
        initialize();
    }

    /**
     * The adapter is only created when the host is an ActivityMyDownloadsTablet; otherwise
     * mAdapter stays null and the grid gets a null adapter. The screen always starts in loading
     * mode.
     */
    private void initialize() {
        ActivityMyDownloadsTablet parent = null;
        if (mParent instanceof ActivityMyDownloadsTablet) {
            parent = (ActivityMyDownloadsTablet) mParent;
        }

        if (parent != null) {
            mAdapter = new MyDownloadAdapterTablet(parent, mOnErrorListener, mLogicManager, MyDownloadAdapterTablet.FILTER_SMART_PASS_APPS, false, mIs372);
        }
        mGridView = (AutoReloadGridView) mRootView.findViewById(R.id.smartpass_list);
        mBatchUpdateButton = mRootView.findViewById(R.id.smartpass_batchupdate);

        mGridView.setEmptyView((TextView) mRootView.findViewById(R.id.smartpass_empty));
        mGridView.setSelector(R.drawable.list_selector);
        mGridView.setOnItemClickListener(mItemClickListener);
        mGridView.setAdapter(mAdapter);
        mBatchUpdateButton.setOnClickListener(mClickListener);

        setScreenMode(SCREEN_MODE_LOADING);
    }
    
    /**
     * Resets the update flag, consent data and error ids before reloading; cleanUp detaches the
     * adapter from the grid, and addList reattaches it when a non-empty list arrives.
     */
    public void initializeList() {
        mIsUpdating = false;
        cleanUp();
        consentAppList = null;
        mErrorIdList = null;
        DataManager dm = DataManager.getInstance();
        String flg = dm.getBuFlag();

        // A request is only made when the flag is "1" or a passday is active. For example, flag
        // "0" with no passday shows content at once, flag "0" on a passday requests with "9", and
        // flag "1" requests with "1".
        if (!"1".equals(flg) && !PassdayUtil.isPassday(mParent, true)) {
            mAdapter.setBatchUpdate(false);
            mAdapter.notifyDataSetChanged();
            ViewSwitcher switcher = (ViewSwitcher) mRootView.findViewById(R.id.allupdate_button_switcher);
            switcher.setVisibility(View.GONE);
            setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
            sendSuccess();
        } else {
            TelegramBuDownloadList.LogicParameterBuDownloadList lp = new TelegramBuDownloadList.LogicParameterBuDownloadList();
            lp.isSilentMode = true;
            // Any flag other than "1", including null, is sent as "9".
            lp.setBuFlg(!"1".equals(flg) ? "9" : flg);
            mLogicManager.interruptStart(LogicType.BU_DOWNLOAD_LIST, this, lp);
            setScreenMode(SCREEN_MODE_LOADING);
        }
    }

    public void setNumColumns(int numColumns){
        if(mGridView == null)
            return;
        
        mGridView.setNumColumns(numColumns);
    }
    
    public void setSelection(int position){
        if(mGridView == null)
            return;
        
        mGridView.setSelection(position);
    }
    
    public int getFirstVisiblePosition() {
        if(mGridView == null)
            return 0;
        
        return mGridView.getFirstVisiblePosition();
    }
    
    /**
     * Recomputes the updatable list from mAppList and makes the button visible only if the adapter
     * allows and is ready to show it, enableBatchUpdate agrees and no update is running. The
     * adapter is then re-synced with local versions and re-sorted.
     */
    public void update() {
        mUpdatableAppList = getUpdatableAppList(mAppList);
        if(mAdapter != null && mAdapter.isShowButton()
                && mAdapter.isReadyShowButton()
                && enableBatchUpdate(mParent.getApplicationContext(), permissionList, 
                mUpdatableAppList, consentAppList)
                && !mIsUpdating){
            mUpdateButtonVisiblity = View.VISIBLE;
        }else{
            mUpdateButtonVisiblity = View.GONE;
        }
        if(mAdapter != null){
            mAdapter.updateLocalVersion();
            mAdapter.sortList();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Detaches and empties the adapter and clears mAppList in place; the mAppList reference itself
     * is kept, now empty.
     */
    public void cleanUp() {
        if (mGridView != null) {
            mGridView.setAdapter(null);
            mGridView.removeAllViewsInLayout();
        }

        if (mAdapter != null) {
            mAdapter.clear();
        }

        if (mAppList != null) {
            mAppList.clear();
        }
    }

    /**
     * After this, the grid helpers return early and setScreenMode does nothing, because the views
     * are null.
     */
    public void onDestroy() {
        cleanUp();

        ActivityMyDownloadsTablet.cleanupView(mRootView);
        mAdapter = null;
        mGridView = null;
        mRootView = null;
    }

    private MyDownloadAdapterTablet.OnErrorListener mOnErrorListener = new MyDownloadAdapterTablet.OnErrorListener() {

        // Only InstallerDisabledException leads to the dialog that finishes the activity; every
        // other error is just logged.
        public void onError(Throwable e) {
            KLog.d(SMART_PASS_TAG, e.getMessage());
            if (e instanceof InstallerDisabledException) {
                DownloadUtil.showInstallerDisabledDialogAndFinish(mParent);
            }
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        // Items may be ApkData, which wraps an ApplicationInfo, or ApplicationInfo itself;
        // anything else is ignored. The cast of mParent matches initialize, where an adapter only
        // exists for an ActivityMyDownloadsTablet host.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            KLog.d(SMART_PASS_TAG, "Update Appli : " + parent + ":" + position);
            if (mParent.isFinishing()) {
                return;
            }

            Object data = mAdapter.getItem(position);

            ApplicationInfo info = null;
            if (data instanceof ApkData) {
                info = ((ApkData) data).appInfo;
            } else if (data instanceof ApplicationInfo) {
                info = (ApplicationInfo) data;
            }

            if (info == null) {
                return;
            }

            ((ActivityMyDownloadsTablet) mParent).startMarketActivity(createIntentForAppDetail(info));
        }
    };

    /**
     * Builds the detail intent and also records the detail type in DataManager as a side effect:
     * "bu" when the app's provide target is "1", otherwise "general".
     */
    private Intent createIntentForAppDetail(ApplicationInfo ai) {

        Intent i = new Intent(mParent.getApplicationContext(), ActivityDetail.class);

        i.putExtra("ID_APPLICATION", ai.getApplicationId());
        i.putExtra("ID_MY_DOWNLOAD", true);
        i.putExtra("provide_target", "1");

        String detailType = "1".equals(ai.getProvideTarget()) ? "bu" : "general";
        DataManager.getInstance().setDetailType(detailType);

        String method_flg = ai.getMethod_flg();
        String install_flg = ai.getInstall_flg();
        String referer;
        // install_flg "1" combined with method_flg "2" or "3" selects the install-waiting referer,
        // otherwise the my-download referer; mIs372 picks the _372 string. For example, install
        // "1", method "3" and mIs372 false give referer_id_install_waiting_for_smartpass.
        if (mIs372) {
            if("1".equals(install_flg) && ("2".equals(method_flg) || "3".equals(method_flg))) {
                referer = mParent.getString(R.string.referer_id_install_waiting_for_smartpass_372);
            } else {
                referer = mParent.getString(R.string.referer_id_my_download_for_smartpass_372);
            }
        } else {
            if("1".equals(install_flg) && ("2".equals(method_flg) || "3".equals(method_flg))) {
                referer = mParent.getString(R.string.referer_id_install_waiting_for_smartpass);
            } else {
                referer = mParent.getString(R.string.referer_id_my_download_for_smartpass);
            }
        }
        i.putExtra("ID_REFERER", referer);

        return i;
    }

    public void showErrorScreen() {
        setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
    }

    /**
     * An unknown mode leaves all three panels as they were.
     */
    private void setScreenMode(int mode) {
        if (mRootView == null)
            return;
        

        View loading = mRootView.findViewById(R.id.smartpass_nowLoading);
        View content = mRootView.findViewById(R.id.smartpass_content);
        View error = mRootView.findViewById(R.id.smartpass_error);

        switch (mode) {
            case SCREEN_MODE_LOADING:
                loading.setVisibility(View.VISIBLE);
                content.setVisibility(View.INVISIBLE);
                error.setVisibility(View.INVISIBLE);
                break;
            case SCREEN_MODE_CONNECTION_ERROR:
                loading.setVisibility(View.INVISIBLE);
                content.setVisibility(View.INVISIBLE);
                error.setVisibility(View.VISIBLE);
                break;
            case SCREEN_MODE_MAIN_CONTENTS:
                loading.setVisibility(View.INVISIBLE);
                content.setVisibility(View.VISIBLE);
                error.setVisibility(View.INVISIBLE);
                break;
        }
    }
    
    /**
     * Returns true as soon as one updatable app is not an error id, passes the certification and
     * permission check, and is absent from the consent list. Example: with two apps where the
     * first is an error id and the second passes with no consent match, the result is true.
     */
    private boolean enableBatchUpdate(Context context, HashMap<String, List<String>> permissionList,
            List<ApplicationInfo> updatableAppList, List<ConsentApps> consentAppList){
        if(updatableAppList == null || permissionList == null){
            return false;
        }
        
        KPackageManager km = new KPackageManager(context);
        boolean enable = false;
        // enable is recomputed for each checked app and returns early when true, so reaching the
        // end of the loop always yields false.
        for(ApplicationInfo info: updatableAppList){
            if(isErrorId(info.getApplicationId())) {
                continue;
            }
            List<String> permission = permissionList.get(info.getApplicationId());
            enable = !km.isNotCertifiedAndChangePermission(info.getPackageName(), info.getCertified(), permission);
            if(enable && consentAppList != null){
                // A single matching consent entry is enough to disable the app; the loop keeps
                // scanning, but the result cannot change back.
                for(ConsentApps consentApp : consentAppList){
                    if(consentApp.getAppId().equals(info.getApplicationId())){
                        enable = false;
                    }
                }
            }
            if(enable == true){
                return true;
            }
        }
        return enable;
    }

    /**
     * The button visibility follows the adapter's batch flag, and the adapter is reattached
     * because cleanUp detached it. An empty or null list still switches to the content panel, but
     * no icons are fetched.
     */
    private void addList(List<ApplicationInfo> data) {
        if (data != null && data.size() > 0 && mGridView != null && mAdapter != null) {
            mUpdateButtonVisiblity = mAdapter.isBatchUpdate() ? View.VISIBLE : View.GONE;
            mGridView.setAdapter(mAdapter);
            setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
            KLog.d("SmartPassManagerTablet", "マイアプリ[auスマートパス]リスト表示");
            addIcons(data);
        } else {
            setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
        }
    }

    /**
     * ローカルのパッケージを取得し、且つローカルのVerコードが、DLサーバーのVerコードより古い
     * アプリを更新対象として取得します。
     * このメソッドでは配列のインデックスと更新対象アプリ配列のインデックスは同じになることは無い。
     * つまり、配列番6のアプリが、ローカルバージョンがアップデートされているからと言って、
     * 更新対象アプリの配列に6番目に格納されるわけではない。
     * 
     * @param list DLサーバーから送信された全アプリ情報の配列
     * @return アップデート対象のApplicationInfoを含む配列。更新対象が存在しない場合は配列のlength==0
     */
    private List<ApplicationInfo> getUpdatableAppList(List<ApplicationInfo> list) {
        // When the DownloadHelper installer check fails, an empty list is returned and no app is
        // marked ready.
        List<ApplicationInfo> updatingList = new ArrayList<ApplicationInfo>();
        if (list == null) {
            return updatingList;
        }
        KPackageManager pm = new KPackageManager(mParent.getApplicationContext());
        DownloadHelper dh = new DownloadHelper(mParent.getApplicationContext());
        if(dh.hasKddiInstaller()){
            for (ApplicationInfo app : list) {
                // Apps that are not public ("1") or have delete flag "9" are never candidates;
                // marking them ready keeps them from blocking isReadyShowButton.
                if(!"1".equals(app.getPublicFlag()) || "9".equals(app.getDelFlag())){
                    app.setIsReady(true);
                    continue;
                }
                
                String pkg = app.getPackageName();
                // An unparsable server code becomes -1, and a negative local code from the stub
                // lookup is skipped the same way. Example: server "105" with local 104 is
                // updatable, while local 105 is marked ready. Updatable apps stay not ready until
                // their consent chunk returns.
                int serverVcode = KStringUtil.parseInt(app.getApplicationVersionCode(), -1);
                int target = pm.getVersionCodeWithStub(pkg);
    
                if(serverVcode < 0 || target < 0){
                    app.setIsReady(true);
                    continue;
                }
                        
                if (target < serverVcode) {
                    updatingList.add(app);
                }else{
                    app.setIsReady(true);
                }
            }
        }
        return updatingList;
    }

    /**
     * Results arriving after the host is finishing are dropped.
     */
    public void taskEndCallback(LogicType type, LogicParameter result) throws AppException {
        if (mParent == null || mParent.isFinishing()) {
            return;
        }
        if (LogicType.BU_DOWNLOAD_LIST == type) {
            mAppList = (ArrayList<ApplicationInfo>) result.get("KEY_APPLICATION_LIST");

            // With an empty list, success is reported and the switcher is hidden without touching
            // the adapter.
            if (mAppList == null || mAppList.size() == 0) {
                setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
                sendSuccess();
                ViewSwitcher switcher = (ViewSwitcher) mRootView.findViewById(R.id.allupdate_button_switcher);
                switcher.setVisibility(View.GONE);
                return;
            }
            
            mUpdatableAppList = getUpdatableAppList(mAppList);
            // With updatable apps, success is deferred to the consent callbacks; otherwise every
            // app is marked ready and success is reported here.
            if(mUpdatableAppList.size() > 0){
                mAdapter.setBatchUpdate(true);
                //事前審査データ取得
                getConsentList(mUpdatableAppList);
            }else{
                mAdapter.setBatchUpdate(false);
                for(ApplicationInfo app : mAppList){
                    app.setIsReady(true);
                }
                mAdapter.setShowButton();
                ViewSwitcher switcher = (ViewSwitcher) mRootView.findViewById(R.id.allupdate_button_switcher);
                switcher.setVisibility(View.GONE);
                sendSuccess();
            }
            
            // The adapter is filled after the consent requests were issued; the request is made
            // through interruptStart with silent mode on.
            mAdapter.add(mAppList);
            mAdapter.sortList();
            mAdapter.notifyDataSetChanged();
            addList(mAppList);
        } else if (LogicType.GET_IMAGE == type) {
            // The drawable's callback is cleared before it is stored on the app; each arriving
            // icon triggers one re-sort and refresh.
            Drawable d = (Drawable) result.get("drawable");
            if (d == null) {
                return;
            }
            ApplicationInfo info = (ApplicationInfo) result.get(KEY_APPLICATION_INFO);

            if (info != null) {
                d.setCallback(null);
                info.setIcon(d);
            }
            mAdapter.sortList();
            mAdapter.notifyDataSetChanged();

        } else if (LogicType.UPDATE_ONCE == type) {
            if(mUpdateListener != null) {
                mUpdateListener.onFinish();
            }
        }
    }

    /**
     * Only a cancelled list load matters: the lists are cleared, the error panel is shown and the
     * error is forwarded.
     */
    public void taskCancelCallback(LogicType type, LogicParameter result) {
        if (mParent == null || mParent.isFinishing()) {
            return;
        }
        if (LogicType.BU_DOWNLOAD_LIST == type) {
            cleanUp();
            setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
            sendError(type, result);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        // The installer is checked first; after that, only ApplicationInfo items are collected, so
        // ApkData entries are left out of the batch.
        public void onClick(View v) {
            KLog.d(SMART_PASS_TAG, "Batch Update Started.");
            if (!ApkInstallManager.getInstance().isInstallerEnabled()) {
                DownloadUtil.showInstallerDisabledDialogAndFinish(mParent);
                return;
            }

            ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                Object data = mAdapter.getItem(i);
                ApplicationInfo info = null;
                if (data instanceof ApplicationInfo) {
                    info = (ApplicationInfo) data;
                    apps.add(info);
                }
            }
            LogicParameter param = new LogicParameter();
            param.put("app_list", apps);
            if (mIs372) {
                param.put("update_mode", 3);
            } else {
                param.put("update_mode", 1);
            }

            mLogicManager.setQueue(LogicType.UPDATE_ONCE, SmartPassManagerTablet.this, param);
            mLogicManager.startQueue();

            // The button is hidden and mIsUpdating set, so later update calls keep it hidden until
            // initializeList.
            mIsUpdating = true;
            mUpdateButtonVisiblity = View.GONE;
            mBatchUpdateButton.setVisibility(mUpdateButtonVisiblity);
            if(mUpdateListener != null) {
                mUpdateListener.onStart();
            }
        }
    };
    
    public void setUpdateListener(OnUpdateListener listener){
        mUpdateListener = listener;
    }
    
    /**
     * onStart fires from the batch button click, and onFinish when the UPDATE_ONCE task ends.
     */
    public interface OnUpdateListener {
        public void onStart();
        public void onFinish();
    }

    /**
     * Because of the OR, passing false latches mIsUpdating true until the next initializeList, and
     * passing true only re-evaluates. Example: calling false and then true still leaves the button
     * hidden.
     */
    public void setUpdateButtonEnable(boolean isEnable){
        mIsUpdating |= !isEnable;
        update();
        if(mBatchUpdateButton != null){
            mBatchUpdateButton.setVisibility(mUpdateButtonVisiblity);
        }
    }
    
    /**
     * Splits the ids into requests of at most 50. For example, 120 ids become chunks of 50, 50 and
     * 20, and each chunk's result is handled separately by mConsentCallback.
     */
    private void getConsentList(List<ApplicationInfo> list){
        List<String> appIdList = new ArrayList<String>();
        List<List<String>> listOfappIdList = new ArrayList<List<String>>();
        for (int i = 0; i < list.size(); i++) {
            appIdList.add(list.get(i).getApplicationId());
            if (50 <= appIdList.size()) {
                // A copy is stored because appIdList is cleared and reused for the next chunk.
                listOfappIdList.add(new ArrayList<String>(appIdList));
                appIdList.clear();
            }
        }

        if (appIdList.size() > 0) {
            listOfappIdList.add(new ArrayList<String>(appIdList));
        }
        
        for (List<String> appIdListTmp : listOfappIdList) {
            LogicParameter p = new LogicParameter();
            p.put("KEY_APPLICATION_ID_LIST", appIdListTmp);
            p.put("KEY_NOTIFY_EXCEPTION", false);
            p.isSilentMode = true;
            mLogicManager.interruptStart(LogicType.POST_APP_CONSENT_DETAIL_URL, mConsentCallback, p);
            mLogicManager.startQueue();
        }
    }
    /**
     * Called once per chunk; a null result is ignored, and cancellations are ignored entirely.
     */
    private LogicCallback mConsentCallback = new LogicCallback() {

        @Override
        public void taskEndCallback(LogicType type, LogicParameter result) throws AppException {

            if (null == result) {
                return;
            }
            if (permissionList == null) {
                permissionList = new HashMap<String, List<String>>();
            }
            if(consentAppList == null){
                consentAppList = new ArrayList<ConsentApps>();
            }
            // Every id in the chunk gets an empty permission list, both in the shared
            // permissionList and in this chunk's local map.
            List<String> appIdList = (List<String>) result.get("KEY_APPLICATION_ID_LIST");
            HashMap<String, List<String>> permission = new HashMap<String, List<String>>();
            for(String app : appIdList){
                permissionList.put(app, new ArrayList<String>());
                permission.put(app, new ArrayList<String>());
            }
            
            int resultCode = result.getResultCode();
            // Every result code marks the chunk's ids ready and calls sendSuccess, so the listener
            // hears success once per chunk. Only other failure codes record the ids as error ids,
            // which enableBatchUpdate then skips.
            switch (resultCode) {
                case XResult.RESULT_CODE_SUCCESS:
                    // 許諾済み権限から変更のない事前審査は対象外とする
                    List<ConsentApps> appsList = (List<ConsentApps>) result.get("KEY_CONSENT_APPLICATIONS");
                    ConsentJudge consentJudge = new ConsentJudge(mParent);
                    if (null != appsList) {

                        // The iterator is used so entries can be removed while iterating; consents
                        // without changes from those already granted are dropped.
                        for (Iterator<ConsentApps> it = appsList.iterator(); it.hasNext();) {
                            if (!consentJudge.hasChangeInConsents(it.next())) {
                                it.remove();
                            }
                        }
                        
                        for(ConsentApps app : appsList){
                            consentAppList.add(app);
                        }
                    }
                    
                    notifyReadyShowButton(appIdList);
                    showVerUpInfo(permission, appsList);
                    sendSuccess();

                    break;
                case XResult.RESULT_CODE_NOT_FIND:
                    // エラーイベントの通知を行わない。
                    notifyReadyShowButton(appIdList);
                    showVerUpInfo(permission, null);
                    sendSuccess();
                    break;
                default:
                    notifyErrorId(appIdList);
                    notifyReadyShowButton(appIdList);
                    showVerUpInfo(permission, null);
                    sendSuccess();
                    break;
            }            
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter result) {
        }
    };

    private void showVerUpInfo(HashMap<String, List<String>> permissionMap, List<ConsentApps> consentAppList){
       // This is true only after the last outstanding batch has marked its apps ready. The
       // switcher is made visible and set to the button child, so reaching it twice keeps it there.
       if(isReadyShowButton()){
           // The parameter consentAppList shadows the field; the check uses the accumulated field,
           // while the adapter below gets only this chunk's list, which is null outside the
           // success case.
           boolean enable = enableBatchUpdate(mParent, permissionList, mUpdatableAppList, this.consentAppList);
           ViewSwitcher switcher = (ViewSwitcher) mRootView.findViewById(R.id.allupdate_button_switcher);
           if(enable){
               switcher.setVisibility(View.VISIBLE);
               switcher.setDisplayedChild(1);
           } else {
               switcher.setVisibility(View.GONE);
           }
       }
       mAdapter.setPermissionMap(permissionMap);
       mAdapter.setConsentAppsList(consentAppList);
       mAdapter.notifyDataSetChanged();
    }
    
    /**
     * The adapter receives only the current chunk's ids, while mErrorIdList keeps those of every
     * chunk.
     */
    private void notifyErrorId(List<String> appIdList){
        if(mAdapter != null){
            mAdapter.setErrorIdList(appIdList);
        }
        // Error ids accumulate across batches and are cleared when the list is reloaded.
        if(mErrorIdList == null){
            mErrorIdList = new ArrayList<String>();
        }
        for(String appId : appIdList){
            mErrorIdList.add(appId);
        }
    }
    
    /**
     * Linear scan of the accumulated error ids; returns false before any error has been recorded.
     */
    private boolean isErrorId(String applicationId){
        if(mErrorIdList == null){
            return false;
        }
        for(String errorId : mErrorIdList){
            if(errorId.equals(applicationId)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Marks every app in mAppList whose id appears in the chunk as ready.
     */
    private void notifyReadyShowButton(List<String> appIdList){
        if(mAdapter != null){
            mAdapter.setReadyShowButton(appIdList);
            mAdapter.setShowButton();
        }
        
        for(ApplicationInfo app : mAppList){
            for(String appId : appIdList){
                if(app.getApplicationId().equals(appId)){
                    app.setIsReady(true);
                }
            }
        }
    }
    
    /**
     * True only when every app is ready; an empty mAppList also counts as ready.
     */
    private boolean isReadyShowButton(){
        for(ApplicationInfo app : mAppList){
            if(!app.getIsReady()){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Queues one GET_IMAGE request per app and starts the queue once at the end.
     */
    private void addIcons(List<ApplicationInfo> data) {
        for (ApplicationInfo info : data) {
            LogicParameter param = new LogicParameter();
            param.put("url", info.getIcon_url());
            param.put(KEY_APPLICATION_INFO, info);
            param.isSilentMode = true;
            mLogicManager.setQueue(LogicType.GET_IMAGE, this, param);
        }
        mLogicManager.startQueue();
    }
    
    /*----------------------------------------
     * 取得送信結果のリスナー紐付け
    ----------------------------------------*/
    public void setSendErrorListener(OnSmartPassSendResultListener listener){
        mSendResultListener = listener;
    }
    
    /**
     * Can run several times per load: once for an immediate result, or once per consent chunk.
     */
    private void sendSuccess(){
        if(mSendResultListener != null){
            mSendResultListener.onSendSuccess();
        }
    }
    
    /**
     * Only reached from taskCancelCallback for a cancelled list load.
     */
    private void sendError(LogicType type, LogicParameter param){
        if(mSendResultListener != null){
            mSendResultListener.onSendError(type, param);
        }
    }
    
    public interface OnSmartPassSendResultListener{
        public void onSendSuccess();
        public void onSendError(LogicType type, LogicParameter param);
    }
}
