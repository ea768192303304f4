package com.lanretix.market.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.smartpass.ActivityAgreement372;
import com.lanretix.market.activity.smartpass.ActivityCoolingoff372;
import com.lanretix.market.alml.service.ResignMonthlyAccountProtocol;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramCancelContMonthlyBilling;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.ui.AliasAuoneIDManager;
import com.lanretix.market.ui.BuRegistrationManager;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.ui.WalletManager;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.RepeatedlyClickValidator;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品詳細画面
 */
public class ActivityDetail extends ActivityBase implements
        View.OnClickListener, LogicCallback {

    /** 商品ID */
    private String applicationId = null;
    /** 提供対象区分 */
    private String provideTarget = null;
    /** 連打防止用のバリデータ */
    private RepeatedlyClickValidator rcv;
    /** リファラー */
    private String refererId = null;
    /** ApplicationInfo */
    private ApplicationInfo appInfo = null;
    /** クーリングオフ閲覧URL */
    private String coolingOffUrl = null;
    /** 利用規約確認URL */
    private String agreementUrl = null;
    /** ダウンロードキャンセルボタン */
    private Button dlCancelBtn = null;
    /** ダウンロードリトライボタン */
    private Button dlRetryBtn = null;
    private ResignMonthlyAccountProtocol mResignHelper = null;
    /** パックID */
    private String packId = null;

    /** おすすめアプリ一覧数 */
    private int recommendAppCount = 0;
    /**
     * 同意確認対象の商品IDを格納するリスト
     */
    private List<String> mApplicationIdList = new ArrayList<String>();
    /** バージョンアップフラグ */
    private boolean versionUpFlag = false;

    /** パッケージマネージャー */
    private KPackageManager pm = null;
    /** 事前ダウンロード中かフラグ */
    private boolean predownloading = false;
    /** 事前ダウンロードキャンセル指示が通知されたかのフラグ */
    private boolean predownloadCancel = false;
    /** ウォレット処理マネージャークラス */
    private WalletManager mWalletManager = null;
    /** ダウンロード処理用ユーティリティ */
    private DownloadUtil mDownloadUtil = null;
    /** BU登録マネージャ */
    private BuRegistrationManager mBuRegistrationManager = null;
    /** パスワード認証マネージャ */
    private PasswordAuthViewManager mPwViewManager = null;
    /**
     * Set only when the user presses an install button. Cancel and install failure use it to
     * release the repeated-click entry.
     */
    private String beforeInstallAppId = null;
    /**
     * Set in downloadApplication: true only when the server version code is higher than the
     * installed one.
     */
    private boolean appHasUpdate = false;

    /** 本人認証ID管理と画面遷移のマネージャクラス */
    private AliasAuoneIDManager mIdMgr = null;

    private void onClickUninstall() {
        // 有効か確認する
        if(!ApkInstallManager.getInstance().isInstallerEnabled()) {
            // With the installer disabled, a dialog is shown and this screen is finished.
            DownloadUtil.showInstallerDisabledDialogAndFinish(this);
            return;
        }
        final PackageManager pm = getPackageManager();
        final String packageName = appInfo.getPackageName();

        // システムアプリか否かを見る
        android.content.pm.ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = ApiDifferencesUtil
                    .changeGetApplicationInfo(pm, packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is gone, the click ends silently with no dialog.
            return;
        }
        // FLAG_SYSTEM is bit 0, so the masked value is only ever 0 or 1 and comparing with 1 tests
        // that bit.
        boolean isSystemApp = ((applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 1) ? true
                : false;

        // 管理者権限を見る
        KPackageManager kPackageManager = new KPackageManager(
                getApplicationContext());
        PackageInfo packageInfo = null;
        try {
            packageInfo = ApiDifferencesUtil.changeGetPackageInfo(pm,
                    packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            KLog.d("ActivityDetail", "未インストール");
            return;
        }
        boolean isManager = kPackageManager.hasStubPermission(packageInfo);

        // 削除可能か否かを見る
        int deletable = InstallUtil.checkDeleteAvailable(packageName,
                getApplicationContext(), false);

        // システムアプリで管理者権限がない場合は、設定アプリを起動させる
        if (isSystemApp && !isManager) {
            // A system app without the stub permission cannot be removed here, so its settings
            // screen is opened instead.
            startActivity(KPackageManager.createSettingIntent(packageName));
        } else {
            // 上記条件以外では、削除可能かを判定する
            if (deletable == 1) {
                showUninstallConfirmDialog();
            } else {
                // 削除させないようにして、設定アプリから削除させる
                startActivity(KPackageManager.createSettingIntent(packageName));
            }
        }
    }

    private void onClickAboutCoolingOff() {
        final Intent intent;

        // The 372 screen variant is chosen, and the cooling-off URL is passed under the same key
        // either way.
        if (is372()) {
            intent = new Intent(getApplicationContext(),
                    ActivityCoolingoff372.class);
        } else {
            intent = new Intent(getApplicationContext(),
                    ActivityCoolingoff.class);
        }

        intent.putExtra("COOLINGOFF_URL", coolingOffUrl);
        startMarketActivity(intent);
    }

    private void onClickAgreement() {
        final Intent intent;

        if (is372()) {
            intent = new Intent(getApplicationContext(),
                    ActivityAgreement372.class);
        } else {
            intent = new Intent(getApplicationContext(), ActivityAgreement.class);
        }

        intent.putExtra("AGREEMENT_URL", agreementUrl);
        startMarketActivity(intent);
    }

    private void onClickCancelDownload() {
        // During a predownload, only the cancel flag is set and the progress area hidden. The
        // install manager is not asked to cancel.
        if (predownloading) {
            predownloadCancel = true;
            showProgressArea(false);
        } else {
            ApkInstallManager.getInstance().cancel(appInfo.getPackageName());
        }
    }

    private void onClickInstall(final ApplicationInfo appInfo) {
        // 有効か確認する
        if(!ApkInstallManager.getInstance().isInstallerEnabled()) {
            DownloadUtil.showInstallerDisabledDialogAndFinish(this);
            return;
        }
        final ApkInstallManager installManager = ApkInstallManager
                .getInstance();
        try {
            installManager.install(appInfo.getPackageName());
        } catch (final UnmountExternalStrageException e) {
            // The install failed, so the repeated-click entry is released and the user can press
            // install again.
            DialogManager.showGeneralError(e);
            // ※Installが失敗したので、アプリの誤クリック防止情報を解除する
            rcv.removeAppId(beforeInstallAppId);
        } catch (InstallerDisabledException e) {
            DownloadUtil.showInstallerDisabledDialogAndFinish(this);
            // ※Installが失敗したので、アプリの誤クリック防止情報を解除する
            rcv.removeAppId(beforeInstallAppId);
        }
    }

    private void onClickRetry() throws AppException {
        // 有効か確認する
        if(!ApkInstallManager.getInstance().isInstallerEnabled()) {
            DownloadUtil.showInstallerDisabledDialogAndFinish(this);
            return;
        }

        final ApkInstallManager installManager = ApkInstallManager
                .getInstance();

        // ダウンロードエラーのときは最初からダウンロードし直す
        if (installManager.getApkDataExcludeSilent(appInfo.getPackageName()).state == ApkInstallManager.InstallState.DOWNLOAD_ERROR) {
            // After a download error the download starts over, keeping the version-up flag. Any
            // other state resumes through restart.
            startDownloadFirst(versionUpFlag);
        } else {
            try {
                installManager.restart(appInfo.getPackageName());
            } catch (final UnmountExternalStrageException e) {
                DialogManager.showGeneralError(e);
                return;
            } catch (InstallerDisabledException e) {
                DownloadUtil.showInstallerDisabledDialogAndFinish(this);
                return;
            }
        }
        // This line is reached only when no exception returned early, so the retry button stays
        // visible after a failed restart.
        dlRetryBtn.setVisibility(View.GONE);
    }

    private void onClickRecommendApps(final View v) {
        final ApplicationInfo appInfo = (ApplicationInfo) v.getTag();
        if (appInfo != null) {
            final Intent intent = new Intent(getApplicationContext(),
                    ActivityDetail.class);
            intent.putExtra("ID_APPLICATION", appInfo.getApplicationId());
            // The current application ID is passed so the next detail screen knows where it came
            // from.
            intent.putExtra("ID_BEFORE_APPLICATION", applicationId);
            intent.putExtra("ID_REFERER",
                    getString(R.string.referer_id_recommend_app));
            // Provide target "1" marks a detail opened from recommendations. Pack apps use "2".
            intent.putExtra("provide_target", "1");
            startMarketActivity(intent);
        }
    }

    @SuppressWarnings("ResourceType")
    private void onClickPackApps(final int viewId) {
        final View view = findViewById(viewId);
        ApplicationInfo appInfo = null;
        // findViewById may return null or some other view type. In both cases appInfo stays null
        // and the click does nothing.
        if (view instanceof LinearLayout) {
            appInfo = (ApplicationInfo) ((LinearLayout) view).getTag();
        } else if (view instanceof RelativeLayout) {
            appInfo = (ApplicationInfo) ((RelativeLayout) view).getTag();
        }

        if (appInfo != null) {
            final Intent intent = new Intent(getApplicationContext(),
                    ActivityDetail.class);
            intent.putExtra("ID_APPLICATION", appInfo.getApplicationId());
            intent.putExtra("ID_BEFORE_APPLICATION", applicationId);
            intent.putExtra("ID_REFERER",
                    getString(R.string.referer_id_pack_app_from_detail));
            intent.putExtra("provide_target", "2");
            startMarketActivity(intent);
        }
    }

    private void onClickPackListTitle() {
        if (appInfo != null) {
            final Intent intent = new Intent(getApplicationContext(),
                    ActivityPackAppList.class);
            intent.putExtra("packId", packId);
            intent.putExtra("PARAM_PACK_MONTHLY_ACCOUNTFLG",
                    appInfo.getPacMonthlyAccountFlg());
            startMarketActivity(intent);
        }
    }

    private void onClickDetailTry() {
        final DialogYesOnlyMessage.DialogParameterForYesOnlyMessage parameterObject = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
        parameterObject
                .setTitle(getString(R.string.dig_title_detail_try_explanation));
        parameterObject.setMessage(getString(R.string.dig_message_detail_try));
        dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, null,
                parameterObject);
    }

    private void onClickDetailOption() {
        final DialogYesOnlyMessage.DialogParameterForYesOnlyMessage parameterObject = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
        parameterObject
                .setTitle(getString(R.string.dig_title_detail_option_explanation));
        parameterObject.setMessage(getString(R.string.dig_message_detail_option));
        dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, null,
                parameterObject);
    }

    private void onClickResign(final int viewId) {
        mResignHelper.start(appInfo.getPackageName(), appInfo.getApplicationName(), appInfo.getPrice(), false, marketAuthManager, applicationId, appInfo.getAmount());
    }

    private void onClickAutoUpdate(final View view) {
        final CheckBox checkBox = (CheckBox) view;
        // The auto-update setting follows the checkbox state after the click.
        if (checkBox.isChecked()) {
            appInfo.setAutoUpdate(getApplicationContext(), true);
        } else {
            appInfo.setAutoUpdate(getApplicationContext(), false);
        }
    }

    private void onClickBootApplication(final ApplicationInfo appInfo) {
        // Nothing happens when the package has no main activity. Errors while starting it go to
        // errorProcess.
        final Intent intent = pm.getMainActivityIntent(appInfo.getPackageName());
        if (null != intent) {
            try {
                getApplicationContext().startActivity(intent);
            } catch (final Exception e) {
                errorProcess(e);
            }
        }
    }

    @SuppressWarnings("ResourceType")
    private void onClickMoreButton(final View v) {
        switch (v.getId()) {
        case R.id.detail_explain_more_button:
            // 本文を全文表示する
            final TextView detailExplain = (TextView) findViewById(R.id.detail_explain);

            // Changing the layout params height does not lay the view out again by itself, so
            // requestLayout follows.
            detailExplain.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            final ImageView imv = (ImageView) findViewById(R.id.detail_explain_more_button);
            imv.setVisibility(View.GONE);
            detailExplain.requestLayout();
            detailExplain.invalidate();
            break;
        case R.id.detail_permission_more_button:
            // パーミッションリストを全て表示する
            final LinearLayout permissionList = (LinearLayout) findViewById(R.id.detail_permission_list);
            permissionList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            final ImageView imv2 = (ImageView) findViewById(R.id.detail_permission_more_button);
            imv2.setVisibility(View.GONE);
            permissionList.requestLayout();
            permissionList.invalidate();
            break;
        default:
            break;
        }

    }

    private void onClickInstalledActionButton(final Button button) {
        // A button with no text does nothing.
        if (button.getText() == null) {
            return;
        }

        // The action is chosen by comparing the button label with string resources. Any other
        // label does nothing.
        if (getString(R.string.appdetail_boot_application).equals(button.getText())) {
            onClickBootApplication(appInfo);
        } else if (getString(R.string.appdetail_update).equals(button.getText())) {
            try {
                onClickDownload();
            } catch (final AppException e) {
                errorProcess(e);
            }
        }
    }

    /**
     * アプリ詳細画面への遷移（BUモードの開始）
     */
    public void onClickDetailBu() {
        // The install listener is removed before this screen is reloaded in BU mode.
        ApkInstallManager.getInstance().removeListener(installEventListener);
        DataManager.getInstance().setDetailType("bu");
        showAppDetail(applicationId, getString(R.string.referer_id_bu_detail),
                "1");
    }

    @Override
    public void onClick(final View v) {
        KLog.funcIn("ActivityDetail", "onClick");

        // Aliasの管理クラスをここで生成する
        mIdMgr = new AliasAuoneIDManager(logicManager);

        // Clicks are dropped while the activity is finishing or while movable() refuses a screen
        // move.
        if (isFinishing()) {
            return;
        }

        if (!movable()) {
            return;
        }

        try {
            switch (v.getId()) {
            case R.id.detail_download_behind:// インストール(プログレス表示中)
            case R.id.detail_update:// インストール
            case R.id.right_pane:
                // 連打を防ぐ
                if (rcv.isPossiblePressAppButton(appInfo.getApplicationId())) {
                    // ユーザがボタン押下した時のみアプリIDを保持する
                    beforeInstallAppId = appInfo.getApplicationId();
                    onClickDownload();
                }
                break;
            case R.id.detail_bad_report:// BADレポート
                onClickBadReport();
                break;
            case R.id.detail_about_coolingoff:// クーリングオフ閲覧
                onClickAboutCoolingOff();
                break;
            case R.id.detail_agreement:// 利用規約確認
                onClickAgreement();
                break;
            case R.id.detail_show_site:// 公式サイトへ移動
                onClickShowSite();
                break;
            case R.id.detail_send_mail:// 開発者へメール
                onClickSendMail();
                break;
            case R.id.detail_auto_update:// 自動アップデート
                onClickAutoUpdate(v);
                break;
            case R.id.detail_app_resign:// 月額退会
                onClickResign(v.getId());
                break;
            case R.id.detail_dl_cancel: // ダウンロードキャンセル
                onClickCancelDownload();
                // ※キャンセルの為、連打防止情報を解除し、次回インストールを許可する
                rcv.removeAppId(beforeInstallAppId);
                break;
            case R.id.detail_uninstall:
                onClickUninstall();
                break;
            case R.id.detail_dl_install:
                onClickInstall(appInfo);
                break;
            case R.id.detail_dl_retry:
                onClickRetry();
                break;
            case R.id.detail_boot_application:
                onClickBootApplication(appInfo);
                break;
            case R.id.detail_explain_more_button:
            case R.id.detail_permission_more_button:
                onClickMoreButton(v);
                break;
            case R.id.detail_installed_action_button: // インストール済み(上)
                onClickInstalledActionButton((Button) v);
                break;
            case R.id.detail_try: // 体験版、詳細
                onClickDetailTry();
                break;
            case R.id.detail_option: // オプション
                onClickDetailOption();
                break;
            case R.id.detail_pack_title_layout: // パック
                onClickPackListTitle();
                break;
            case R.id.detail_bu_button: // BUボタン
                onClickDetailBu();
                break;
            default:
                // おすすめアプリ一覧で使用する番号(30000から)のチェック
                if (v.getId() >= 30000
                        && v.getId() < 30000
                                + recommendAppCount) {
                    onClickRecommendApps(v);
                } else {
                    onClickPackApps(v.getId());
                }
                break;
            }
        } catch (final AppException e) {
            errorProcess(e);
        }

        KLog.funcOut("ActivityDetail", "onClick");
    }

    private void cancelContMonthlyBilling(
            final TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling param) {
        // Runs as an interrupt, with this activity receiving the logic callback.
        logicManager.interruptStart(LogicType.CANCEL_CONT_MONTHLY_BILLING,
                this, param);
    }

    /**
     * ダウンロードログを送信する.
     * 
     * @throws AppException
     */
    private void sendDownloadLog() throws AppException {
        // 保護データよりログイン情報取得
        final ProtectedDataManager protectedData = ProtectedDataManager
                .getInstance();
        protectedData.loadProtectedData(getApplicationContext());
        final String auOneId = protectedData.getAuOneId();
        final String auOnePassword = protectedData.getAuOnePassword();
        // 未取得の場合は空文字を使用する
        String usingRefererId;
        // A missing au ID or password is sent as an empty string rather than null.
        if (auOneId == null) {
            usingRefererId = "";
        } else {
            usingRefererId = auOneId;
        }
        String usingPassword;
        if (auOnePassword == null) {
            usingPassword = "";
        } else {
            usingPassword = auOnePassword;
        }

        KLog.d("ActivityDetail", "refererId = " + refererId);

        // ロジック実行
        final LogicParameter param = new LogicParameter();
        param.put("KEY_SAVE_APPID", applicationId);
        // 取得した時間を設定する
        param.put("KEY_SAVE_TIME", getTime());
        param.put("KEY_SAVE_REFERERID", refererId);
        param.put("KEY_SAVE_AUONEID", usingRefererId);
        param.put("KEY_SAVE_AUONEPW", usingPassword);
        param.put("KEY_SAVE_PROVIDE_TARGET", provideTarget);
        // The log goes out in silent mode and cannot be cancelled. It is queued, then the queue is
        // started.
        param.isSilentMode = true;
        param.isCancelMode = false;
        logicManager.setQueue(LogicType.SEND_DOWNLOAD_COUNT, null, param);
        logicManager.startQueue();
    }

    /**
     * アプリをダウンロードする.同意確認URLの取得を開始します。
     * 
     * @throws Resources.NotFoundException
     * @throws AppException
     */
    private void downloadApplication() throws Resources.NotFoundException, AppException {
        // The download log is sent only when a referer ID was given.
        if (refererId != null) {
            sendDownloadLog();
        }

        // The cancel button is shown and enabled before the consent request starts, so the
        // download can be cancelled from now on.
        dlCancelBtn.setEnabled(true);
        dlCancelBtn.setVisibility(View.VISIBLE);

        // マーケット、ストア利用中チェック
        if (pm.existsPackageWithStub(appInfo.getPackageName(), true)
                && "1".equals(appInfo.getDownloadFlag())) {
            // マーケット適用中
            final int versionCode = pm.getVersionCode(appInfo.getPackageName());
            int serverVersionCode = 0;
            try {
                serverVersionCode = Integer.parseInt(appInfo
                        .getApplicationVersionCode());
            } catch (final NumberFormatException e) {
                // 無視
            }
            // A server version code that does not parse counts as 0. That never exceeds a normal
            // installed code, so no update is assumed. Example: server "105" against installed 104
            // gives an update.
            if (serverVersionCode > versionCode) {
                // バージョンアップ
                appHasUpdate = true;
                getConsentAppList();
            } else {
                // すでにマーケットでインストール済
                appHasUpdate = false;
                appInfo.deleteAutoUpdate(getApplicationContext());
                getConsentAppList();
            }
        } else {
            // マーケット、ストアでのインストール履歴なし
            appHasUpdate = false;
            appInfo.deleteAutoUpdate(getApplicationContext());
            getConsentAppList();
        }
    }

    private void proceedToDownload() {
        // A setting of 0 asks for confirmation. Any other value hides the progress and downloads
        // at once.
        if (SaveData.getInstance().downloadConfirmation == 0) {
            showDownloadConfirmDialog();
        } else {
            hideProgress();
            performDownload();
        }
    }

    /**
     * 同意確認URLを取得する
     */
    private void getConsentAppList() {
        final LogicParameter mlp = new LogicParameter();
        // The list is cleared first, so the request always carries exactly this one application
        // ID.
        mApplicationIdList.clear();
        mApplicationIdList.add(applicationId);
        mlp.put("KEY_APPLICATION_ID_LIST", mApplicationIdList);

        KLog.i("ActivityDetail", "getConsentList()");
        // The logic manager is re-initialised with this screen and its suspended flag is cleared
        // before the interrupt is queued. The queue is then started.
        logicManager.initialize(ActivityDetail.this);
        logicManager.isSuspenedNow = false;
        logicManager.interruptStart(LogicType.POST_APP_CONSENT_DETAIL_URL,
                ActivityDetail.this, mlp);
        logicManager.startQueue();

    }

    private void rewireFocus() {
        // おすすめアプリのフォーカスを設定する
        LinearLayout layoutRecommendedApps = (LinearLayout) findViewById(R.id.detail_recommended_app);
        int count = layoutRecommendedApps.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = layoutRecommendedApps.getChildAt(i);
            // Each recommended app's right focus points to itself, so the right key keeps focus on
            // it.
            v.setNextFocusRightId(v.getId());
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // While two-step certification is shown, back is consumed here so this screen does not
        // handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && DataManager.getInstance().isTwoStepCertificationVisible()) {
            KLog.d("二段階認証", "二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // In wallet mode the left key is consumed so focus does not move.
            if (isWalletMode()) {
                return true;
            }

            ArrayList<Integer> leftFocarder = new ArrayList<Integer>();
            leftFocarder.add(R.id.detail_show_site);
            leftFocarder.add(R.id.detail_send_mail);
            leftFocarder.add(R.id.detail_bad_report);
            leftFocarder.add(R.id.detail_about_coolingoff);
            leftFocarder.add(R.id.detail_agreement);
            // For the left-column links the key is reported as unhandled. None of the managers
            // below or super see it.
            if (leftFocarder.contains(getCurrentFocus().getId())) {
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the wallet manager first, then to the resign helper's wallet, and is
            // consumed either way.
            if (mWalletManager != null) {
                mWalletManager.onBackKey();
                return true;
            } else if (mResignHelper != null && mResignHelper.isWalletMode()) {
                mResignHelper.getWalletManager().onBackKey();
                return true;
            }
        }

        // Keys are offered in turn to BU registration, download util, password view and resign
        // helper. The first to consume one stops the chain, and super only sees what none of them
        // took.
        if (mBuRegistrationManager != null
                && mBuRegistrationManager.onKeyDown(event)) {
            return true;
        }

        if (mDownloadUtil != null && mDownloadUtil.onKeyDown(event)) {
            return true;
        }

        if (mPwViewManager != null) {
            final boolean stopEvent = mPwViewManager.dispatchKeyEvent(event);
            if (stopEvent) {
                return true;
            }
        }

        if (mResignHelper != null && mResignHelper.dispatchKeyEvent(event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
