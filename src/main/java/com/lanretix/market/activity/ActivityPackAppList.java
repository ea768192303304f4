/*
 * Lists the apps in one app pack and lets the user open an app's detail or, for a flag "3" monthly
 * pack, rejoin through ResignMonthlyAccountProtocol. Header data comes from intent extras when
 * name, author, price and a non-zero price type are all present; otherwise it is built from the
 * GET_PAC_APP_LIST response, which also supplies the app list. Once the list is in mPackApps, the
 * header, the optional rejoin footer and the adapter are set up in that order, and one GET_IMAGE
 * task per icon URL fills icons in as they arrive. setScreenMode switches between loading, error
 * and content views as the request starts, is cancelled or completes.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.alml.service.ResignMonthlyAccountProtocol;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.PackAppListAdapter;
import com.lanretix.market.ui.PurchaseAdapter;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStringUtil;

import java.util.List;

/**
 * パック提供アプリ一覧画面クラス
 * 
 * 
 */
public class ActivityPackAppList extends ActivityBase {

    /**
     * ＠see com.lanretix.market.activity.ActivityBase#onCreateSafety
     * 
     * @param savedInstanceState 前回この Activity を保存した状態    
     * @throws AppException
     */
    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {

        setContentView(R.layout.pack_app_list);

        Intent intent = getIntent();
        packId = intent.getStringExtra(PARAM_PACK_ID);
        packMonthlyAccountFlg = intent.getStringExtra(PARAM_PACK_MONTHLY_ACCOUNTFLG);

        // Flags "2" and "3" mark the pack as purchased; any other non-null flag clears mCharged,
        // and a missing flag leaves it at its default false.
        if (packMonthlyAccountFlg != null) {
            if ("2".equals(packMonthlyAccountFlg) || "3".equals(packMonthlyAccountFlg)) {
                mCharged = true;
            } else {
                mCharged = false;
            }
        }

        String packname = intent.getStringExtra(PARAM_PACK_NAME);
        String packauthor = intent.getStringExtra(PARAM_PACK_AUTHOR);
        String packprice = intent.getStringExtra(PARAM_PACK_PRICE);
        String packamount = intent.getStringExtra(PARAM_PACK_AMOUNT);
        int packpricetype = intent.getIntExtra(PARAM_PACK_PRICE_TYPE, 0);

        // A zero price type, the getIntExtra default, counts as missing, so an intent lacking that
        // extra leaves mAppPack null until the server response builds it.
        if (packname != null && packauthor != null && packprice != null && packpricetype != 0) {
            mAppPack = new PurchaseAdapter.AppPack(packId, packname, packauthor, packprice, packpricetype, packamount);
        }

        // The rejoin helper is created before the list loads because the footer click listener and
        // onKeyDown both call it.
        mResignHelper = new ResignMonthlyAccountProtocol(this, logicManager, dialogManager);
        mResignHelper.setEventListener(mResignEventListener);

        // 初期化
        init();

        // ヘッダの初期化(Intentに値が設定済みの場合)
        initPackAppHeader();

        // 未取得の場合、通信開始
        if (mPackApps == null) {
            startConnection(packId);
        } else {
            // リストの初期化
            initPackAppList();
            // 取得済みの場合、更新処理
            updateScreen(mPackApps);
            // イメージの取得
            getAppIcons(mPackApps);
        }
    }

    private void init() {
        ListView lv = (ListView)findViewById(R.id.packapps_list);
        // While the list has no items the empty view is shown in its place.
        lv.setEmptyView(findViewById(R.id.packapps_empty));
        lv.setOnItemClickListener(mItemClickListener);
    }

    /**
     * ＠see com.lanretix.market.activity.ActivityBase#getTabVisibility()
     * 
     * @return タブの表示設定
     */
    @Override
    protected int getTabVisibility() {
        return 0;
    }

    /**
     * ＠see com.lanretix.market.activity.ActivityBase#onStopSafety
     */
    @Override
    protected void onStopSafety() {
        // 何もしない
    }

    /**
     * ＠see com.lanretix.market.activity.ActivityBase#onDestroySafety
     * 
     */
    @Override
    protected void onDestroySafety() {
        // 何もしない
    }

    /**
     * ＠see com.lanretix.market.activity.ActivityBase#onRestartSafety
     * @throws AppException
     */
    @Override
    protected void onRestartSafety() throws AppException {
        // 何もしない
    }

    /**
     * ＠see com.lanretix.market.activity.ActivityBase#onResumeSafety
     * @throws AppException
     */
    @Override
    protected void onResumeSafety() throws AppException {
        super.onResumeSafety();
    }

    /**
     * ヘッダの初期化
     */
    private void initPackAppHeader() {

        // Without pack data nothing is shown; after the list response mAppPack is always set and
        // this is called again.
        if (mAppPack == null) {
            return;
        }
        // A purchased pack shows the purchased label and explanation; an unpurchased one shows the
        // price formatted with the amount instead.
        if (mCharged) {
            TextView tv = (TextView)findViewById(R.id.packapps_name);
            tv.setText(mAppPack.getName());
            
            tv = (TextView)findViewById(R.id.packapps_purchased);
            tv.setVisibility(View.VISIBLE);

            tv = (TextView)findViewById(R.id.packapps_explain);
            tv.setText(getString(R.string.pack_app_purchased_explain));
            
        } else {
            TextView tv = (TextView)findViewById(R.id.packapps_name);
            tv.setText(mAppPack.getName());

            tv = (TextView)findViewById(R.id.packapps_price);
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(R.string.pack_app_price, mAppPack.getPrice(), mAppPack.getAmount()));
        }
    }

    /**
     * リストの初期化
     */
    private void initPackAppList() {
        if (mAppPack == null) {
            return;
        }

        ListView lv = (ListView)findViewById(R.id.packapps_list);
        // Only flag "3" gets the rejoin footer; flag "2" is purchased but gets none.
        if ("3".equals(packMonthlyAccountFlg)) {
            // The footer count check keeps a second call from adding the footer twice; mResignView
            // then still refers to the footer added earlier, whose listener is simply set again.
            if (1 > lv.getFooterViewsCount()) {
                mResignView = getLayoutInflater().inflate(R.layout.resign, null);
                // Without the empty view, the list and its footer stay visible even when the pack
                // has no apps.
                lv.setEmptyView(null);
                lv.addFooterView(mResignView);
            }
            View v = mResignView.findViewById(R.id.resign);
            v.setOnClickListener(mClickListener);
        }
    }

    /**
     * 再入会
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Starts the rejoin flow with the pack's id, name, price and amount; mAppPack is
            // non-null here because the footer is only added after it is set.
            mResignHelper.start(mAppPack.getId(), mAppPack.getName(), mAppPack.getPrice(), true, marketAuthManager, null, mAppPack.getAmount());
        }
    };

    /**
     * 再入会Helper用のイベントリスナー
     */
    private ResignMonthlyAccountProtocol.EventListener mResignEventListener = new ResignMonthlyAccountProtocol.EventListener() {
        @Override
        public void onModeChanged(int mode) {
        }

        @Override
        public void onFinish() {
            // Once rejoin completes the footer is removed so it cannot be pressed again.
            ListView lv = (ListView)findViewById(R.id.packapps_list);
            lv.removeFooterView(mResignView);
        }

        @Override
        public void onError(LogicParameter result) {

            // A null result is ignored; otherwise each known result code picks a dialog and other
            // codes show nothing.
            if (null == result) {
                return;
            }

            int resultCode = result.getResultCode();
            switch (resultCode) {
            case 501:
                showNoPcRelationDialog();
                break;

            case 520:
                mResignHelper.showPaymentAttentionDialog(result);
                break;

            case 536:
                showCocoaCannotAuthErrorDialog(null);
                break;

            case 533:
                // For 533 pending retries are dropped before asking the user to set an auOne ID.
                logicManager.removeAllRetryQueue();
                showSetAuoneIdConfirmDialog(null, true, false);
                break;

            case 534:
                showAuthErrorDialog(null);
                break;

            default:
                break;
            }

        }
    };

    /**
     * パック内リスト取得コールバック
     */
    private LogicCallback mPackAppListCallback = new LogicCallback() {

        @SuppressWarnings("unchecked")
        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
            // mAppPackにエントリがない(前画面からの引数がnull)場合、ここで必要な情報取得
            mPackApps = (List<ApplicationInfo>)param.get("KEY_APPLICATIONS");

            // When the intent lacked pack data, the header fields come from the response; author
            // stays null, and an absent or unparsable price type becomes 0.
            if (mAppPack == null) {
                String pac_id = (String)param.get("KEY_PAC_ID");
                String pac_name = (String)param.get("KEY_PAC_NAME");
                String price = (String)param.get("KEY_PRICE");
                String amount = (String)param.get("KEY_AMOUNT");
                int price_type = KStringUtil.parseInt((String)param.get("KEY_PRICE_TYPE"), 0);
                mAppPack = new PurchaseAdapter.AppPack(pac_id, pac_name, null, price, price_type, amount);
            }
            // ヘッダの初期化
            initPackAppHeader();
            // リストの初期化
            initPackAppList();
            // 更新処理
            updateScreen(mPackApps);
            // イメージの取得
            getAppIcons(mPackApps);
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
            // A cancelled list request shows the connection error view.
            setScreenMode(SCREEN_MODE_CONNECTION_ERROR);
        }
    };

    /**
     * リストのクリックリスナ
     * 
     * アプリ詳細へ遷移する
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows with no item or no application id are skipped, since no detail screen can be
            // opened for them.
            ApplicationInfo info = mAdapter.getItem(position);
            if (info == null) {
                return;
            }

            String appId = info.getApplicationId();
            if (appId == null) {
                return;
            }

            DataManager dm = DataManager.getInstance();
            // The detail type is set on the shared DataManager before opening the detail screen.
            dm.setDetailType("general");

            // アプリ詳細へ
            showAppDetail(appId, getString(R.string.referer_id_pack_app_list), "2");
        }
    };

    /**
     * イメージの取得処理
     * @param apps アプリ情報のリスト
     */
    private void getAppIcons(List<ApplicationInfo> apps) {
        if (apps == null) {
            return;
        }

        // One silent GET_IMAGE task is queued per app with a non-empty icon URL, and the queue is
        // started once after all are added; for three apps where one has an empty URL, two tasks
        // are queued.
        for (ApplicationInfo app : apps) {
            String url = app.getIcon_url();
            if (url != null && url.length() > 0) {
                LogicParameter para = new LogicParameter();
                para.put("url", app.getIcon_url());
                para.put(KEY_APPLICATION_INFO, app);
                para.isSilentMode = true;
                // 新規キューに登録
                logicManager.setQueue(LogicType.GET_IMAGE, mAppIconsCallback, para);
            }
        }
        logicManager.startQueue();
    }

    /**
     * アイコンのコールバック
     */
    private LogicCallback mAppIconsCallback = new LogicCallback() {

        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {

            Drawable d = (Drawable)param.get("drawable");
            ApplicationInfo app = (ApplicationInfo)param.get(KEY_APPLICATION_INFO);

            // The icon is replaced only if both the image and its app came back, but the list is
            // redrawn either way.
            if (d != null && app != null) {
                app.setIcon(d);
            }

            // リストの再表示
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
            // A cancelled icon task restarts the queue so the icon tasks still waiting in it can
            // run.
            logicManager.startQueue();
        }
    };

    /**
     * 更新処理
     * @param apps アプリ情報のリスト
     */
    private void updateScreen(List<ApplicationInfo> apps) {
        if (apps == null) {
            return;
        }

        if (mAdapter == null) {
            mAdapter = new PackAppListAdapter(getApplicationContext());
        }

        // Change notification is off while clearing and refilling, so the list refreshes once at
        // the explicit notifyDataSetChanged below instead of once per item.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        if (apps != null) {
            for (ApplicationInfo info : apps) {
                mAdapter.add(info);
            }
        }
        ListView lv = (ListView)findViewById(R.id.packapps_list);
        // The adapter is attached only once; later calls reuse the same instance and only refresh
        // its contents.
        if (lv.getAdapter() == null) {
            lv.setAdapter(mAdapter);
        }
        mAdapter.setNotifyOnChange(true);
        mAdapter.notifyDataSetChanged();
        // Content becomes visible only after the adapter holds the new list.
        setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
    }

    /**
     * パック内アプリ一覧取得処理
     * @param parentId パックID
     */
    private void startConnection(String parentId) {
        setScreenMode(SCREEN_MODE_LOADING);
        LogicParameter para = new LogicParameter();
        para.put("KEY_PAC_ID", parentId);
        // Starts the pack list request with interruptStart; its result arrives in
        // mPackAppListCallback.
        logicManager.interruptStart(LogicType.GET_PAC_APP_LIST, mPackAppListCallback, para);
    }

    /**
     * スクリーンモードで画面を切り替える。
     * 
     * @param mode スクリーンモード
     */
    @Override
    public void setScreenMode(int mode) {
        View nowLoadingView = findViewById(R.id.packapps_nowLoading);
        View errorView = findViewById(R.id.packapps_error);
        View contentsView = findViewById(R.id.packapps_content);
        // Each known mode shows exactly one of the three views and hides the other two; an unknown
        // mode changes nothing.
        switch (mode) {
        case SCREEN_MODE_LOADING:
            // 通信中のみ表示
            nowLoadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.INVISIBLE);
            contentsView.setVisibility(View.INVISIBLE);
            break;

        case SCREEN_MODE_CONNECTION_ERROR:
            // 通信エラー表示
            nowLoadingView.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.VISIBLE);
            contentsView.setVisibility(View.INVISIBLE);
            break;

        case SCREEN_MODE_MAIN_CONTENTS:
            // コンテンツ表示
            nowLoadingView.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.INVISIBLE);
            contentsView.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * 新規Intent(パラメータあり)を返す
     * 
     * @param context 現在 Activity
     * @param pack_info パック情報
     * @return Intent
     */
    public static Intent createIntent(Context context, PurchaseAdapter.AppPack pack_info) {
        // The monthly flag is not put in this intent, so the screen it opens treats the pack as
        // unpurchased and shows no rejoin footer unless the caller adds
        // PARAM_PACK_MONTHLY_ACCOUNTFLG.
        Intent intent = new Intent(context, ActivityPackAppList.class);
        intent.putExtra(PARAM_PACK_ID, pack_info.getId());
        intent.putExtra(PARAM_PACK_NAME, pack_info.getName());
        intent.putExtra(PARAM_PACK_PRICE, pack_info.getPrice());
        intent.putExtra(PARAM_PACK_AMOUNT, pack_info.getAmount());
        intent.putExtra(PARAM_PACK_PRICE_TYPE, pack_info.getPriceType());
        intent.putExtra(PARAM_PACK_AUTHOR, pack_info.getAuthor());
        return intent;
    }

    /**
     * walletモード設定(処理なし)
     * 
     * @param isWallet
     */
    public void setWalletMode(boolean isWallet) {
    }

    /**
     * 再入会Helperのwalletモード判定
     * 
     * @return walletモードの場合true
     */
    public boolean isWalletMode() {
        // Reports false before onCreateSafety has created the helper.
        if (null != mResignHelper) {
            return mResignHelper.isWalletMode();
        }

        return false;
    }

    /**
     * ＠see com.lanretix.market.activity.ActivityBase#onKeyDown(int keyCode, KeyEvent
     * event)
     * 
     * キーボードが押されたイベントをハンドルする
     * 
     * @param keyCode 押されたキー
     * @param event キーイベント
     * @return トラップしたイベントはtrue、そうでなければfalse
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key order: back is swallowed while two-step certification is shown, then the rejoin
        // helper gets the event, then back in wallet mode goes to the wallet manager, and only
        // after all these does the base handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (DataManager.getInstance().isTwoStepCertificationVisible())) {
            // 二段階認証表示中は親画面の戻るキー処理をスキップする
            KLog.d("二段階認証", "二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
            return true;
        }
        
        if (mResignHelper != null) {
            if (mResignHelper.dispatchKeyEvent(event)) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mResignHelper.isWalletMode()) {
                    // walletの戻るキー処理
                    mResignHelper.getWalletManager().onBackKey();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** パック情報 */
    private PurchaseAdapter.AppPack mAppPack = null;
    /** 課金済みフラグ */
    private boolean mCharged = false;
    /** パックの月額判定 */
    private String packMonthlyAccountFlg = null;
    /** 「パック提供アプリ一覧」を取得して表示するアプリのリスト */
    private List<ApplicationInfo> mPackApps = null;
    /** アダプター */
    private PackAppListAdapter mAdapter = null;
    /** 再入会ボタン */
    private View mResignView = null;
    /** 再入会Helper */
    private ResignMonthlyAccountProtocol mResignHelper = null;
    /** pack_id */
    private String packId = null;

    /** アイテムのキー名：アプリ情報 */
    private static final String KEY_APPLICATION_INFO = "appInfo";

    /** intentのパック名パラメータ名 */
    private static final String PARAM_PACK_NAME = "packname";
    /** intentのパック作者パラメータ名 */
    private static final String PARAM_PACK_AUTHOR = "packauthor";
    /** intentのパック価格パラメータ名 */
    private static final String PARAM_PACK_PRICE = "packprice";
    /** intentのパックamountパラメータ名 */
    private static final String PARAM_PACK_AMOUNT = "packamount";
    /** intentのパック価格タイプパラメータ名 */
    private static final String PARAM_PACK_PRICE_TYPE = "packpricetype";

    /** intentのパックIDパラメータ名 */
    public static final String PARAM_PACK_ID = "packId";

    /** intentのパック「月額フラグ」パラメータ名 */
    public static final String PARAM_PACK_MONTHLY_ACCOUNTFLG = "PARAM_PACK_MONTHLY_ACCOUNTFLG";

    /** 画面表示モード:通信中 */
    private static final int SCREEN_MODE_LOADING = 0;

    /** 画面表示モード:通信エラー */
    private static final int SCREEN_MODE_CONNECTION_ERROR = 1;

    /** 画面表示モード:メインコンテンツ */
    private static final int SCREEN_MODE_MAIN_CONTENTS = 2;

}
