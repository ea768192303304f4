package com.lanretix.market.activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.ui.PriceLabelManager;
import com.lanretix.market.util.AppInfoUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XCheck;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityDetail extends ActivityBase implements View.OnClickListener,
        LogicCallback {
    private String provideTarget = null;
    private LinearLayout layoutWarning = null;
    private ApplicationInfo appInfo = null;

    private Button creatorSite = null;
    private Button detailBuButton;
    private Button creatorAsk = null;
    private RelativeLayout download = null;
    private Button downloadBehind = null;
    private Button updateButton = null;
    private Button bootApplicationButton = null;
    private Button uninstallButton = null;
    private View latestVersionText = null;
    private Button dlCancelBtn = null;
    private Button dlRetryBtn = null;
    private Button installBtn = null;
    private Button resignBtn = null;
    private Button badReport = null;
    private LinearLayout layoutScreenshot = null;

    private TelegramPostAppDownload.LogicPrameterForPostAppDownload dlStartParam = null;
    private XApplication application = null;
    private XCheck check = null;
    private String parentCategoryId = null;

    private KPackageManager pm = null;
    // 有料アプリ判定用
    protected PriceLabelManager priceLabelManager = null;

    private boolean predownloading = false;
    /**
     * The retry button is hidden with this value wherever the code means "not shown", instead of a
     * fixed constant.
     */
    private int retryButtonInvisibleState = View.GONE;

    private enum ERROR_TYPE {
        TYPE_ERROR_NOTHING,     // エラー無し
        TYPE_NOT_SUPPORT,       // 非対応ケータイ
        TYPE_NOT_PUBLIC,        // 配信終了アプリ
        TYPE_SERVICE_END,       // 公開規制アプリ
        TYPE_FORCE_RESIGN       // 強制再認証
    }

    /**
     * get yyyyMMddHHmmss form
     *
     * @return yyyyMMddHHmmss format current time
     */
    private String getTime() {
        Date date = new Date();
        // A new formatter is made on each call and uses the default locale and time zone; a time
        // of 14:05:09 gives a string ending in 140509.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(date);
    }

    /**
     * 画面初期化(一覧 POST)
     */
    private void startUpdateScreen() {

        // 画面モード設定
        setScreenMode(2);

        // 画面初期化
        readyUI();

        // アプリケーションインスタンス生成
        appInfo = ApplicationInfo.createFromXApplication(application);
        appInfo.setProvideTarget(provideTarget);
        // The stub-aware local version code is what enableViewManager compares with the server
        // version to decide on an update.
        appInfo.setLocalVersionCode(pm.getVersionCodeWithStub(appInfo.getPackageName()));

        // 画面更新
        updateDetailScreen(application, check, parentCategoryId, true);

        updatePackListScreen();

        // ダウンロード開始用パラメータせってい
        dlStartParam = new TelegramPostAppDownload.LogicPrameterForPostAppDownload();
        dlStartParam.setXApplication(application);
    }

    /**
     * 画面更新準備
     */
    private void readyUI() {
        KLog.funcIn("ActivityDetail", "readyUI");

        // スクロール
        ScrollView scrollView = (ScrollView) findViewById(R.id.detail_scrollview);
        scrollView.setVisibility(View.VISIBLE);

        KLog.funcOut("ActivityDetail", "readyUI");
    }

    private void showProgressArea(boolean showFlag) {

        // ダウンロードエリア
        View vProgressArea = findViewById(R.id.detail_progress_area);

        if (showFlag) {
            vProgressArea.setVisibility(View.VISIBLE);
            // While progress is shown, download, install-behind, update and uninstall are disabled
            // along with the price labels.
            download.setEnabled(false);

            setDownloadBtnTextEnabled(false);

            downloadBehind.setEnabled(false);
            updateButton.setEnabled(false);

            uninstallButton.setEnabled(false);
        } else {
            vProgressArea.setVisibility(View.GONE);
            download.setEnabled(true);

            setDownloadBtnTextEnabled(true);

            downloadBehind.setEnabled(true);
            updateButton.setEnabled(true);
            uninstallButton.setEnabled(true);
        }

        // 再確認からのダウンロード開始の場合
        if (predownloading) {
            // This runs after the enable and disable toggles so the retry button stays in its
            // hidden state while a reconfirmed download is starting.
            dlRetryBtn.setVisibility(retryButtonInvisibleState);

        }
    }

    private void clearProgressArea() {
        TextView tv = (TextView) findViewById(R.id.detail_install_state);
        if (tv != null) {
            tv.setText("");
        }
        ProgressBar pb = (ProgressBar) findViewById(R.id.detail_progressbar);
        if (pb != null) {
            pb.setMax(0);
            pb.setProgress(0);
            pb.setIndeterminate(false);
            pb.setEnabled(true);
        }

        TextView tvSize = (TextView) findViewById(R.id.detail_downloaded_size);
        if (tvSize != null) {
            tvSize.setText("");
        }

        // ボタン
        dlRetryBtn.setVisibility(retryButtonInvisibleState);
        dlCancelBtn.setVisibility(View.GONE);
        installBtn.setVisibility(View.GONE);
    }

    private void updateProgressArea() {
        ApkData downloadingApkData;

        // 再確認からのダウンロード開始の場合は進捗をクリアしてエリアを表示するだけ
        if (predownloading) {
            clearProgressArea();
            // プログレスエリア
            showProgressArea(true);
            return;
        }

        // With no app or package name there is nothing to look up, so the area is hidden.
        if (appInfo == null || appInfo.getPackageName() == null) {
            showProgressArea(false);
            return;
        }

        downloadingApkData = ApkInstallManager.getInstance()
                .getApkDataExcludeSilent(appInfo.getPackageName());

        // マネージャーから情報の取得に失敗した場合エリアを非表示にする
        if (downloadingApkData == null) {
            showProgressArea(false);
            return;
        }

        // 指定されたアプリとマネージャーが作ったApkDataのパッケージが一致しない場合エリアを非表示にする
        if (!appInfo.getPackageName().equals(downloadingApkData.appInfo.getPackageName())) {
            showProgressArea(false);
            return;
        }

        // インストール状態
        TextView tv = (TextView) findViewById(R.id.detail_install_state);
        if (tv != null) {
            tv.setText(downloadingApkData.message);
        }

        ProgressBar pb = (ProgressBar) findViewById(R.id.detail_progressbar);

        // ダウンロードサイズ
        TextView tvSize = (TextView) findViewById(R.id.detail_downloaded_size);
        if (tvSize != null) {
            int percent = 0;
            if (0 != downloadingApkData.totalSize) {
                // The division is done in double so a partial download is not truncated to 0;
                // 512000 of 1024000 bytes gives 50, and a zero total leaves the percent at 0.
                percent = (int) (((double) downloadingApkData.downloadSize / downloadingApkData.totalSize) * 100);
            }
            // Adding 1023 before shifting by 10 rounds bytes up to whole KB, so 1 byte shows as
            // 1KB, 1024 as 1KB, 1025 as 2KB and 0 as 0KB.
            String sizeStr = percent + "%     "
                    + ((downloadingApkData.downloadSize + 1023) >> 10) + "KB / "
                    + ((downloadingApkData.totalSize + 1023) >> 10) + "KB";
            tvSize.setText(sizeStr);

            pb.setMax(downloadingApkData.totalSize);
            pb.setProgress(downloadingApkData.downloadSize);
        }

        // 停止ボタン
        if (downloadingApkData.state == ApkInstallManager.InstallState.DOWNLOAD) {
            // ダウンロードが完了している場合、停止ボタン非表示、インストールボタン表示
            if (0 < downloadingApkData.totalSize
                    && downloadingApkData.totalSize == downloadingApkData.downloadSize) {
                dlCancelBtn.setVisibility(View.GONE);
                installBtn.setVisibility(View.VISIBLE);
            } else {
                dlCancelBtn.setVisibility(View.VISIBLE);
                installBtn.setVisibility(View.GONE);
            }
        }

        switch (downloadingApkData.state) {
            case DOWNLOAD_ERROR:
            case INSTALL_ERROR:
                // プログレスエリア
                showProgressArea(true);
                // Both error states offer retry and cancel together, and both buttons are enabled.
                dlRetryBtn.setVisibility(View.VISIBLE);
                dlRetryBtn.setEnabled(true);
                dlCancelBtn.setVisibility(View.VISIBLE);
                dlCancelBtn.setEnabled(true);

                if (pb != null) {
                    // プログレスバーを無効に
                    pb.setEnabled(false);
                }

                break;

            case DOWNLOAD:
            case INSTALL:
            case NONE:
                // プログレスエリア
                showProgressArea(true);

                // リトライボタンを無効
                dlRetryBtn.setVisibility(retryButtonInvisibleState);

                if (pb != null) {
                    // プログレスバーを有効に
                    pb.setEnabled(true);
                }

                // キャンセルボタン
                dlCancelBtn.setEnabled(!(ApkInstallManager.InstallState.INSTALL == downloadingApkData.state));
                break;

            case ERROR:
                // プログレスエリア
                showProgressArea(true);
                // Retryボタン
                dlRetryBtn.setVisibility(retryButtonInvisibleState);

                if (pb != null) {
                    // プログレスバーを無効に
                    pb.setEnabled(false);
                }
                break;

            // Any state not listed, such as FINISHED, hides the progress area and re-enables the
            // buttons.
            default:
                // プログレスエリア
                showProgressArea(false);
                break;
        }

        // インストールボタン
        if (downloadingApkData.state == ApkInstallManager.InstallState.DOWNLOAD) {
            if (0 < downloadingApkData.totalSize
                    && downloadingApkData.totalSize == downloadingApkData.downloadSize) {
                // ダウンロードが完了している場合のみ表示
                installBtn.setVisibility(View.VISIBLE);
            } else {
                // ダウンロードが完了していない場合は非表示
                installBtn.setVisibility(View.GONE);
            }
        }

        // インストール中はインデターミネイト
        if (pb != null) {
            // Installation reports no byte progress, so the bar is indeterminate only in the
            // INSTALL state.
            if (downloadingApkData.state == ApkInstallManager.InstallState.INSTALL) {
                pb.setIndeterminate(true);
            } else {
                pb.setIndeterminate(false);
            }
        }
    }

    /**
     * ボタン状態更新
     */
    private void updateButtons() {

        // --------------------------------------
        // 購入済/有料ラベル
        // --------------------------------------

        // Applicationがないと無理
        if (appInfo == null) {
            // Every step below reads appInfo, so nothing is updated until it exists.
            return;
        }

        priceLabelManager.setPriceLabel(this, appInfo, download, provideTarget);

        updateSmartPassIcon();

        ApkData apkData = ApkInstallManager.getInstance()
                .getApkDataExcludeSilent(appInfo.getPackageName());
        String state = KStringUtil.getPriceStateText(getApplicationContext(), pm, appInfo, provideTarget);
        // ダウンロード中表示でなく、ダウンロード状態のデータがある場合
        if (state == null || !state.equals(getString(R.string.price_downloading))) {
            if (apkData != null && apkData.state == ApkInstallManager.InstallState.DOWNLOAD) {
                priceLabelManager.setDownloadCompleteLabel(download);
            }
        }

        // The bu button is shown only for provide target "2", provide form "3" and a bu flag of
        // "1"; it is never hidden here.
        if ("2".equals(provideTarget)
                && String.valueOf(3).equals(
                        appInfo.getProvideForm())) {
            if ("1".equals(appInfo.getBuExistFlg())) {
                detailBuButton.setVisibility(View.VISIBLE);
            }
        }

        int appPattern = AppInfoUtil.getAppPattern(getApplicationContext(), pm, appInfo);
        // This must run before enableViewManager, because it sets the action button text that
        // enableViewManager compares with the boot label to decide whether launchability applies.
        visibleViewByPriceTypePattern(appPattern);

        // ボタンの状態を更新
        visibleViewManager();

        // ボタンの活性状態を更新
        enableViewManager();
    }

    /**
     * ダウンロードボタンのテキストと&おマチカネロゴのEnabled設定状態管理
     */
    private void setDownloadBtnTextEnabled(boolean b) {
        int[] idString = { R.id.status_text_one_line, R.id.status_text,
                R.id.status_text_free, R.id.price_tag, R.id.price_tag_bu,
                R.id.price_tag_bu_exclusive, R.id.price_text,
                R.id.price_text_for_not_bu_app_list };
        // Each id is handled in its own try block, so a view missing from the current layout (a
        // null cast and call) is logged and the remaining ids are still updated.
        for (int i : idString) {
            try {
                ((TextView) findViewById(i)).setEnabled(b);
            } catch (Exception e) {
                KLog.i("ActivityDetail", "setDownloadBtnTextEnabled error : " + e.getMessage());
            }
        }
    }

    /**
     * 課金パターンの補正
     */
    private void updateAppInfo() {
        // nullチェック
        if (appInfo == null) {
            return;
        }
        // A monthly flag of 9 together with price type 5 is rewritten to "2"; values that are not
        // numbers parse as 0 and are left as they are.
        if (KStringUtil.parseInt(appInfo.getPacMonthlyAccountFlg(), 0) == 9
                && KStringUtil.parseInt(appInfo.getPriceType(), 0) == 5) {
            appInfo.setPacMonthlyAccountFlg("2");
        }
    }

    /**
     * ボタンの活性状態を更新
     */
    private void enableViewManager() {

        boolean badReport_Enable;
        boolean creatorSite_Enable;
        boolean creatorAsk_Enable;
        boolean downLoadButton_Enable;

        // エラーチェックして活性非活性を取得する
        ERROR_TYPE errorFlag = getErrorType();

        // エラーフラグにてボタンが押せないように設定する
        switch (errorFlag) {
            // 非対応時
            case TYPE_NOT_SUPPORT:
                badReport_Enable = true;
                creatorSite_Enable = true;
                creatorAsk_Enable = true;
                downLoadButton_Enable = false;
                break;
            // 配信終了時
            case TYPE_NOT_PUBLIC:
                badReport_Enable = false;
                creatorSite_Enable = true;
                creatorAsk_Enable = true;
                downLoadButton_Enable = false;
                break;
            // 公開規制時
            case TYPE_SERVICE_END:
                badReport_Enable = false;
                creatorSite_Enable = false;
                creatorAsk_Enable = false;
                downLoadButton_Enable = false;
                break;
            // TYPE_ERROR_NOTHING and TYPE_FORCE_RESIGN both land here and leave every button
            // enabled.
            default:
                badReport_Enable = true;
                creatorSite_Enable = true;
                creatorAsk_Enable = true;
                downLoadButton_Enable = true;
                break;
        }

        boolean downLoadBehindButton_Enable = downLoadButton_Enable;
        boolean buttonUpdate_Enable = downLoadButton_Enable;

        // ボタンの活性を変更
        Button button = (Button) findViewById(R.id.detail_installed_action_button);

        // 起動可能なアクティビティがあるかどうか
        boolean installButtonEnabled = pm.getMainActivityIntent(appInfo.getPackageName()) != null;

        // 起動ボタンとして表示中の場合のみ起動可否を反映する
        button.setEnabled(getString(R.string.appdetail_boot_application).equals(button.getText())
                ? installButtonEnabled : true);

        badReport.setEnabled(badReport_Enable);
        creatorSite.setEnabled(creatorSite_Enable);
        creatorAsk.setEnabled(creatorAsk_Enable);

        bootApplicationButton.setEnabled(installButtonEnabled);

        download.setEnabled(downLoadButton_Enable);

        setDownloadBtnTextEnabled(downLoadButton_Enable);

        downloadBehind.setEnabled(downLoadBehindButton_Enable);

        updateButton.setEnabled(buttonUpdate_Enable);

        uninstallButton.setEnabled(true);

        resignBtn.setEnabled(true);

        // This branch applies only when the package, stub included, is on the device and the
        // download flag is "1".
        if (true == pm.existsPackageWithStub(appInfo.getPackageName(), true)
                && true == "1".equals(appInfo.getDownloadFlag())) {
            // A server version code above the local one means an update is offered; an equal or
            // lower one disables the download button.
            if (KStringUtil.parseInt(appInfo.getApplicationVersionCode(), 0) > appInfo
                    .getLocalVersionCode()) {
                if (false == buttonUpdate_Enable) {
                    button.setEnabled(false);
                }
            } else {
                download.setEnabled(false);
                setDownloadBtnTextEnabled(false);
            }

            // インストール処理中のデータがある場合
            ApkData apkData = ApkInstallManager.getInstance().getApkData(
                    appInfo.getPackageName());

            if (null != apkData) {
                switch (apkData.state) {
                    case DOWNLOAD:
                    case INSTALL:
                    case INSTALL_ERROR:
                    case DOWNLOAD_ERROR:
                        download.setEnabled(false);
                        setDownloadBtnTextEnabled(false);
                        break;
                    // FINISHED returns at once, skipping both the block below that disables every
                    // button and the final label sync at the end of the method.
                    case FINISHED:
                        download.setEnabled(false);
                        setDownloadBtnTextEnabled(false);
                        setDownloadBtnTextEnabled(download.isEnabled());
                        return;

                    default:
                        break;
                }
                // 完了以外の状態ではボタン群を非活性にする
                download.setEnabled(false);
                setDownloadBtnTextEnabled(false);
                downloadBehind.setEnabled(false);
                uninstallButton.setEnabled(false);
                updateButton.setEnabled(false);
                bootApplicationButton.setEnabled(false);
            }

        } else {
            // 未インストールでも処理中のデータがある場合はダウンロードボタンを非活性にする
            ApkData apkData = ApkInstallManager.getInstance().getApkData(
                    appInfo.getPackageName());
            if (null != apkData) {
                switch (apkData.state) {
                    case FINISHED:
                        break;
                    default:
                        download.setEnabled(false);
                        setDownloadBtnTextEnabled(false);
                        downloadBehind.setEnabled(false);
                        break;
                }
            }
        }
        // This keeps the price and status labels in step with the final enabled state of the
        // download button after all branches above.
        setDownloadBtnTextEnabled(download.isEnabled());
    }

    /**
     * ボタンの状態を更新
     */
    private void visibleViewManager() {
        KStringUtil.getAppDownloadStateText(getApplicationContext(), appInfo);
        LinearLayout lLayout = (LinearLayout) findViewById(R.id.detail_app_installed_autoupdate_layout);

        DownloadHelper downloadHelper = new DownloadHelper(getApplicationContext());

        // Any silent download data for the package hides the auto-update checkbox, even when the
        // installer exists and the download flag is on.
        boolean updated = ApkInstallManager.getInstance().getSilentApkData(appInfo.getPackageName()) != null;
        if (downloadHelper.hasKddiInstaller()
                && true == "1".equals(appInfo.getDownloadFlag())
                && updated == false) { // KDDI Installerが存在 且つ ダウンロードフラグがON
            if (pm.existsPackageWithStub(appInfo.getPackageName(), true)) {
                setCheckBox(1);
                lLayout.setVisibility(View.VISIBLE);
            } else {
                lLayout.setVisibility(View.GONE);
            }
        } else { // KDDI Installerのチェックボックスを非表示
            lLayout.setVisibility(View.GONE);
        }

        LinearLayout lLayout2 = (LinearLayout) findViewById(R.id.detail_app_installed_monthly_layout);
        String pacMonthlyAccountFlg = appInfo.getPacMonthlyAccountFlg();

        // This can only make the monthly layout visible; hiding it is left to
        // visibleViewByPriceTypePattern, which runs earlier in updateButtons.
        if ("1".equals(pacMonthlyAccountFlg)
                || "3".equals(pacMonthlyAccountFlg)) {
            lLayout2.setVisibility(View.VISIBLE);
        }

        // 警告レイヤー
        if (layoutWarning != null) {

            // This runs after the price pattern may have shown the latest-version text, and any
            // warning child hides that text again.
            if (layoutWarning.getChildCount() > 0) {
                latestVersionText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 製品パターンでの表示状態
     */
    private void visibleViewByPriceTypePattern(int pattern) {
        // Everything starts hidden, so a pattern not listed below shows none of these views.
        int tv_latestVersionVisibility = View.GONE;
        int btn_download_visibility = View.GONE;
        int btn_detail_installed_action_button_visibility = View.GONE;
        int btn_download_behind_visibility = View.GONE;

        int btn_detail_pac_boot_action_button_visibility = View.GONE;

        int btn_detail_installed_uninstall_button_visibility = View.GONE;

        int layout_monthly_visibility = View.GONE;

        // 表示切替
        Button button = (Button) findViewById(R.id.detail_installed_action_button);
        switch (pattern) {
            case 1:
            case 5:
            case 11:
            case 15:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 99:
                btn_download_visibility = View.VISIBLE;
                btn_download_behind_visibility = View.VISIBLE;
                downloadBehind.setText(R.string.appdetail_download);
                break;
            case 2:
                btn_download_visibility = View.VISIBLE;
                btn_download_behind_visibility = View.VISIBLE;
                downloadBehind.setText(R.string.appdetail_install);
                break;
            case 12:
                btn_download_visibility = View.VISIBLE;
                btn_download_behind_visibility = View.VISIBLE;
                downloadBehind.setText(R.string.price_charged_install);
                break;
            case 3:
            case 6:
            case 13:
            case 16:
                btn_download_visibility = View.VISIBLE;
                btn_detail_pac_boot_action_button_visibility = View.VISIBLE;
                btn_detail_installed_uninstall_button_visibility = View.VISIBLE;
                break;
            case 4:
            case 7:
            case 17:
                tv_latestVersionVisibility = View.VISIBLE;
                btn_detail_installed_action_button_visibility = View.VISIBLE;
                button.setText(R.string.appdetail_boot_application);
                btn_detail_installed_uninstall_button_visibility = View.VISIBLE;
                break;
            case 8:
                btn_download_visibility = View.VISIBLE;
                btn_download_behind_visibility = View.VISIBLE;
                downloadBehind.setText(R.string.appdetail_install);
                layout_monthly_visibility = View.VISIBLE;
                break;
            case 9:
                btn_download_visibility = View.VISIBLE;
                btn_detail_pac_boot_action_button_visibility = View.VISIBLE;
                btn_detail_installed_uninstall_button_visibility = View.VISIBLE;
                layout_monthly_visibility = View.VISIBLE;
                break;
            case 10:
                tv_latestVersionVisibility = View.VISIBLE;
                btn_detail_installed_action_button_visibility = View.VISIBLE;
                button.setText(R.string.appdetail_boot_application);
                btn_detail_installed_uninstall_button_visibility = View.VISIBLE;
                layout_monthly_visibility = View.VISIBLE;
                break;
            case 14:
                btn_detail_installed_action_button_visibility = View.VISIBLE;
                button.setText(R.string.appdetail_boot_application);
                btn_detail_installed_uninstall_button_visibility = View.VISIBLE;
                break;
            default:
                break;
        }

        TextView latest_version = (TextView) findViewById(R.id.detail_latest_version);
        latest_version.setVisibility(tv_latestVersionVisibility);
        download.setVisibility(btn_download_visibility);
        button.setVisibility(btn_detail_installed_action_button_visibility);
        downloadBehind.setVisibility(btn_download_behind_visibility);
        // The update button is always hidden by this method, whatever the pattern.
        updateButton.setVisibility(View.GONE);
        bootApplicationButton.setVisibility(btn_detail_pac_boot_action_button_visibility);

        uninstallButton.setVisibility(btn_detail_installed_uninstall_button_visibility);

        ((LinearLayout) findViewById(R.id.detail_app_installed_monthly_layout))
                .setVisibility(layout_monthly_visibility);
    }

    /**
     *
     * スクリーンショット画像がクリックされた場合、イメージ一覧を表示
     *
     */
    private void screenShotClicked(ImageView eventObject, int j) {
        List<Drawable> drawablelist = new ArrayList<>();
        View v;
        ImageView imageview;
        Drawable d = null;

        int count = layoutScreenshot.getChildCount();
        for (int i = 0; i < count; i++) {
            v = layoutScreenshot.getChildAt(i);
            if (v instanceof ImageView) {
                imageview = (ImageView) v;
                d = imageview.getDrawable();
                // 画像あるなら、リストに追加
                if (null != d) {
                    drawablelist.add(d);
                }
            }
        }
        // Only children that are ImageViews with a loaded drawable are collected, so list
        // positions can differ from child positions; with none loaded, nothing is shown.
        if (drawablelist.size() <= 0) {
            return;
        }

        showScreenShots(drawablelist, j);

    }
}
