package com.lanretix.market.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.View;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramGetApplicationDetail;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.ui.ConsentJudge;
import com.lanretix.market.ui.FlickImageView;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.ui.PriceLabelManager;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.RepeatedlyClickValidator;

public class ActivityDetail extends ActivityBase implements View.OnClickListener, LogicCallback {

    // ========================================
    // メンバ変数.
    // ========================================

    /** アプリID. */
    private String applicationId = null;

    /** パッケージ名. */
    private String packageName = null;
    /** 提供先 */
    private String provideTarget = null;

    /** パッケージ名検索フラグ. */
    private boolean byPackageName = false;

    /** リファラID. */
    private String refererId = null;

    /** 連続遷移の前画面アプリID. */
    private String beforeApplicationId = null;

    /** マイダウンロードからの遷移フラグ. */
    private boolean fromMyDownload = false;

    /** アプリ詳細取得結果. */
    private ApplicationInfo appInfo = null;
    /** アプリ詳細取得結果(関連ソリューション). */
    private ApplicationInfo mRelatedAppInfo = null;
    /** パッケージマネージャ. */
    private KPackageManager pm = null;

    protected PriceLabelManager priceLabelManager = null;

    /** Recommendの価格設定用. */
    protected PriceLabelManager priceLabelManagerForRecommend = null;

    private RepeatedlyClickValidator rcv;

    private DownloadUtil mDownloadUtil = null;
    private PasswordAuthViewManager mPwViewManager = null;

    private String beforeInstallAppId = null;

    private ConsentJudge consentJudge = null;

    private TimingLogger mTimingLogger = null;

    private String lastProvideTarget = null;

    /**
     * {@inheritDoc}
     */
    protected void initOnCreate() throws AppException {
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger("アプリ詳細画面");
        setActivityTitle(getString(R.string.mainmenu_detail));
        setScreenMode(0);

        ApkInstallManager apkInstallManager = ApkInstallManager.getInstance();
        apkInstallManager.cleanUp();

        pm = new KPackageManager(getApplicationContext());

        priceLabelManager = new PriceLabelManager();
        priceLabelManager.setDetailMode(true);
        priceLabelManager.setAttachWithoutTax(true);
        priceLabelManagerForRecommend = new PriceLabelManager();

        // パスワード認証の表示を管理するクラスを生成.
        mPwViewManager = new PasswordAuthViewManager(this);

        // 引数の取得
        Intent intent = getIntent();
        // パッケージ名
        this.packageName = intent.getStringExtra("ID_PACKAGE_NAME");
        // A package name in the intent switches the lookup to package name, and the application ID
        // may then be null. If both are missing, CriticalException ends initialization.
        if (this.packageName != null) {
            this.byPackageName = true;
        }

        // アプリID
        this.applicationId = intent.getStringExtra("ID_APPLICATION");
        // 双方が無い場合
        if (!this.byPackageName && this.applicationId == null) {
            // 引き数不正
            throw new CriticalException();
        }
        this.provideTarget = intent.getStringExtra("provide_target");
        // lastProvideTarget starts out equal to the provide target given in the intent.
        this.lastProvideTarget = this.provideTarget;
        // リファラID : referer_idが取れた場合
        this.refererId = intent.getStringExtra("ID_REFERER");
        KLog.d("ActivityDetail", "refererId = " + this.refererId);
        // The default referer ID from resources is never converted. Conversion applies only to a
        // referer ID passed in the intent when the provide target is "2".
        if (this.refererId == null) {
            // 取れなかった場合はデフォルトのリファラID(外部参照)
            this.refererId = this.getString(R.string.referer_id_from_outside);
        } else if ("2".equals(this.provideTarget)) {
            // 提供先が"2"の場合はリファラIDを変換
            this.refererId = converseRefererForSingleApp(this.refererId);
        }

        // 連続遷移の前画面アプリID
        this.beforeApplicationId = intent.getStringExtra("ID_BEFORE_APPLICATION");
        // Normalised to an empty string so the detail request never carries null here.
        if (this.beforeApplicationId == null) {
            this.beforeApplicationId = "";
        }
        // マイダウンロードからの遷移フラグ
        this.fromMyDownload = intent.getBooleanExtra("ID_MY_DOWNLOAD", false);

        // au oneIDが変更された場合の対応
        DataManager dm = DataManager.getInstance();
        String auOneId = dm.getAuOneId();
        boolean isAliasChanged = ProtectedDataManager.getInstance().isAliasIdChanged(this);

        boolean hasAuth = marketAuthManager.hasMarketAuth();

        // au oneIDが空の場合、au oneIDが変更された場合、authが無い場合マイダウンロードからの遷移を無視する
        if (TextUtils.isEmpty(auOneId) || isAliasChanged || !hasAuth) {
            DataManager.getInstance().setAuOneId(null);
            marketAuthManager.saveMarketAuth(null, 0L);
            this.fromMyDownload = false;
        }

        init();
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "初期化処理");

        // アプリ詳細呼出し
        TelegramGetApplicationDetail.LogicParameterForApplicationDetail logicParameter =
                new TelegramGetApplicationDetail.LogicParameterForApplicationDetail();
        logicParameter.setApplicationId(this.applicationId);

        // The referer ID is sent only when the screen was not opened from My Download. If the
        // check above reset fromMyDownload, the referer ID is sent after all.
        if (!this.fromMyDownload) {
            // マイダウンロードからの遷移ではない場合は渡す
            logicParameter.setRefererId(this.refererId);
        }

        logicParameter.setBeforeApplicationId(this.beforeApplicationId);
        logicParameter.setFlagFromMyDownlaod(this.fromMyDownload);
        logicParameter.setPackageName(this.packageName);
        logicParameter.setFlagByPackageName(this.byPackageName);
        logicParameter.setProvideTarget(this.provideTarget);

        // The detail result comes back through this activity's LogicCallback methods.
        logicManager.setQueue(LogicType.GET_APPLICATION_DETAIL, this, logicParameter);
        this.updateProgressArea();

        this.rcv = new RepeatedlyClickValidator(true);

        this.consentJudge = new ConsentJudge(getApplicationContext());

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "GetAppDetail呼出し");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The progress area and buttons depend on the layout, so both are redrawn for the new
        // configuration.
        this.updateProgressArea();
        this.updateButtons();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResumeSafety() throws AppException {
        KLog.funcIn("ActivityDetail", "onResumeSafety");

        this.setFooterHelpVisibility(View.VISIBLE);
        this.setFooterSettingVisibility(View.VISIBLE);

        processOnResume();
        KLog.funcOut("ActivityDetail", "onResumeSafety");
    }

    /**
     * 画面復帰時の処理.
     * インストール状況の更新とダウンロードイベントの受け取り設定を行う。
     */
    protected void processOnResume() {
        ApkInstallManager apkInstallManager = ApkInstallManager.getInstance();
        // This listener is removed in onStopSafety, so install events reach this screen only
        // between resume and stop.
        apkInstallManager.addListener(this.installEventListener);
        // 最終イベントデータを破棄
        apkInstallManager.removeInstalledApkData();

        // 通常アプリ・関連ソリューションのインストール済みVersionCodeを更新
        if (this.appInfo != null) {
            // The installed version may have changed while the screen was in the background, so
            // both version codes are read again on every resume.
            this.appInfo.setLocalVersionCode(this.pm.getVersionCodeWithStub(this.appInfo
                    .getPackageName()));
        }
        if (this.mRelatedAppInfo != null) {
            this.mRelatedAppInfo.setLocalVersionCode(this.pm
                    .getVersionCodeWithStub(this.mRelatedAppInfo.getPackageName()));
        }

        // is372()の場合ヘッダーボタンを表示
        if (is372()) {
            this.setActionHeaderVisibility(View.VISIBLE);
        } else {
            this.setActionHeaderVisibility(View.GONE);
        }

        // 関連ソリューションボタンを更新
        this.updateRelateButtonLabel(true);

        this.updateProgressArea();
        this.updateButtons();

        // The download handler and listener are bound again on each resume. Error and cancel
        // release beforeInstallAppId from the click validator so the same app can be tapped again.
        // Success leaves it held until the map is cleared on pause.
        if (mDownloadUtil != null) {
            mDownloadUtil.mDownloadHandler = this;
            mDownloadUtil.mEventListener = new DownloadUtil.EventListener() {

                /**
                 * ダウンロード失敗イベント
                 */
                @Override
                public void downloadError() {
                    rcv.removeAppId(beforeInstallAppId);
                }

                /**
                 * ダウンロードキャンセルイベント
                 */
                @Override
                public void downloadCancel() {
                    rcv.removeAppId(beforeInstallAppId);
                }

                /**
                 * ダウンロード完了イベント
                 */
                @Override
                public void downloadSuccess() {
                }
            };
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPauseSafety() throws AppException {
        super.onPauseSafety();

        // Clears every app ID held against repeated clicks, so all buttons are usable again after
        // the screen comes back.
        rcv.clearAppIdMap();
        hideScreenShots();
    }

    /**
     * スクリーンショット画面を消す.
     */
    public void hideScreenShots() {
        FlickImageView flickImageView = (FlickImageView) findViewById(R.id.flick_image_view);
        flickImageView.setVisibility(View.GONE);
        // Dropping the drawables lets the screenshot images be freed while the view is hidden.
        flickImageView.setDrawables(null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // スクリーンショット画面を表示中のキー処理.
        FlickImageView flickImageView = (FlickImageView) findViewById(R.id.flick_image_view);
        // While the screenshot view is showing, these keys are consumed on both down and up so
        // that the activity never sees them, and Back, for example, does not leave the screen. The
        // view is hidden only on key up.
        if (flickImageView != null && flickImageView.getVisibility() == View.VISIBLE) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_CLEAR
                    || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    hideScreenShots();
                }
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStopSafety() {
        KLog.funcIn("ActivityDetail", "onStopSafety");

        ApkInstallManager apm = ApkInstallManager.getInstance();
        apm.removeListener(installEventListener);

        KLog.funcOut("ActivityDetail", "onStopSafety");
    }

}
