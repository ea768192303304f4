/*
 * Downloads a newer APK of this app through a background task and hands it to an installer,
 * showing progress, status text and restart, cancel and install buttons along the way. The stage
 * is tracked in mStatus, a small state machine that is changed through setStatus and also saved to
 * preferences, so that the static updating() can tell other code whether a self-update is still
 * pending. onCreate reads the URL, version and dt extras, checks storage and the installer, and
 * calls startDownload; when the URL is missing or marked stale, the SELF_UPDATE logic fetches a
 * new one first and its callback re-enters startDownload. SelfVersionUpTask saves the file and
 * reports progress, and its onPostExecute picks the restart state, the install state or an error
 * dialog. With a KddiInstaller the install starts at once; otherwise the user presses an install
 * button. The installer reports back through mInstallerEventListener, which either finishes the
 * install or returns to the install-ready state.
 */
package com.lanretix.market.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ApkInstaller;
import com.lanretix.market.device.ApkInstallerObserver;
import com.lanretix.market.device.DefaultInstaller;
import com.lanretix.market.device.InstallerMessages;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogInsufficientStorage;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.ContinuableException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.service.Downloader;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.util.MarketAsyncTask;
import com.lanretix.market.util.NotificationBuilderUtilWrapper;
import com.lanretix.market.xml.XMLParser;
import com.lanretix.market.xml.XMessages;
import com.lanretix.market.xml.XResult;
import com.lanretix.market.xml.XRoot;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActivitySelfVersionUp extends FragmentActivity{

    /**
     * Current stage, one of the STATUS_ constants; it starts at STATUS_DOWNLOAD_READY and is
     * changed only through setStatus, which freezes it once STATUS_INTERRUPT is reached.
     */
    private int mStatus = STATUS_DOWNLOAD_READY;

    /** プログレスバー */
    private ProgressBar mProgress = null;

    /** ステータス */
    private TextView mStatusText = null;

    /** パーセント */
    private TextView mPercent = null;

    /** ダウンロードしたサイズ */
    private TextView mDownload = null;

    /** トータル */
    private TextView mTotal = null;

    /** リスタートボタン */
    private Button mRestart = null;

    /** キャンセル(終了)ボタン */
    private Button mCancel = null;

    /** インストールボタン */
    private Button mInstall = null;

    /** タスク */
    private SelfVersionUpTask mTask = null;

    /** APKのURL */
    private String mApkUrl = null;
    
    /**
     * Version name of the update, taken from the intent or from the URL update result;
     * startDownload stores it in preferences so updating() can compare it with the installed
     * version.
     */
    private String mVersionName = "";
    
    /**
     * Value sent as the "x-dt" request header when it is non-empty; taken from the intent and
     * replaced when the URL update returns a new one.
     */
    private String mDt = null;

    /** ダイアログ */
    private AlertDialog mDialog = null;

    /** 再起動時のURL更新処理のインスタンス */
    private final LogicManager mLogicManager = new LogicManager();

    /** ボタン非表示時のVisibility値 */
    private int mInvisibleValue = View.INVISIBLE;

    /** インストーラーが使用可能かどうか */
    private boolean mReady = false;

    /**
     * Mirror of the status text, kept by the TextWatcher in init, so that init can put the same
     * text back after a configuration change rebuilds the layout.
     */
    private String mLastStatusText = "";

    /**
     * Total APK size in bytes as reported by the Downloader, clamped to 0 when negative; it is
     * kept across layout rebuilds so init can redraw the progress.
     */
    private int mTotalSize = 0;

    /**
     * Bytes downloaded so far, taken from the latest progress update.
     */
    private int mDownloadSize = 0;

    /** APK情報 */
    private DownloadHelper mDlHelper = null;

    /** URLを更新するかどうか */
    private boolean mNeedsNewUrl = false;

    /**
     * Log tag used by the KLog calls of the activity and of its inner task.
     */
    private static final String TAG = "ActivitySelfVersionUp";

    /** 自身のパッケージ名 */
    private static final String PACKAGE_NAME = "com.lanretix.market";

    /** apkのダウンロード中のname */
    private static final String APK_NAME = "auonemarket.apk";

    /** ID */
    private static final int ID_NOTIFY = 14098324;

    /**
     * Preference key for the saved status, written by setStatus and read by updating().
     */
    public static final String KEY_SELF_VERSIONUP_STATUS = "selfVersionUpStatus";

    /**
     * Preference key for the version being installed, written by startDownload and compared by
     * updating().
     */
    public static final String KEY_SELF_VERSIONUP_VERSION = "selfVersionUpVersion";

    /** ステータス：初期 */
    public static final int STATUS_DOWNLOAD_READY = 0;

    /** ステータス：ダウンロード中 */
    public static final int STATUS_DOWNLOADING = 1;

    /** ステータス：インストール準備完了 */
    public static final int STATUS_INSTALL_READY = 2;

    /** ステータス：インストール中 */
    public static final int STATUS_INSTALLING = 3;

    /** ステータス：終了 */
    public static final int STATUS_FINISHED = 4;

    /** ステータス：中断時 */
    public static final int STATUS_INTERRUPT = -1;

    /**
     * Intent extra keys: createIntent writes these three and onCreate reads them back.
     */
    public static final String PARAM_URL = "url";

    public static final String PARAM_VERSION = "version";

    public static final String PARAM_DT = "dt";
    
    /**
     * Created lazily in onResume, startInstall or isInstallerEnabled, as a KddiInstaller when the
     * helper reports one and as a DefaultInstaller otherwise; set back to null when init throws or
     * after release.
     */
    private ApkInstaller mInstaller = null;

    // ///////////////////////////////////////////////////
    // Overrides
    // ///////////////////////////////////////////////////

    // ===================================================
    // Activity
    // ===================================================

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        KLog.d(TAG, "onCreate()");
        
        // ダウンロード中フラグを初期化
        DataManager.getInstance().setMarketDownloading(false);

        // The Android framework requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.self_version_up);

        // Extras may be absent; a null or empty URL makes startDownload fetch one through
        // updateDownloadUrl instead of downloading.
        Intent intent = getIntent();
        mApkUrl = intent.getStringExtra(PARAM_URL);
        mVersionName = intent.getStringExtra(PARAM_VERSION);
        mDt = intent.getStringExtra(PARAM_DT);

        // init creates mDlHelper, which the storage check below depends on, so it must run before
        // that check.
        init();

        // 領域チェック
        if (!mDlHelper.enableDownloadDirectory()) {
            // The dialog callback finishes the activity, so no download is started.
            showUnmoutExternalStrageDialog();
            return;
        }

        if (!isInstallerEnabled()) {
            // インストーラーが無効
            showInstallerDisabledDialogAndFinish();
            return;
        }

        // startDownload acts only in STATUS_DOWNLOAD_READY, which is the initial value of mStatus.
        startDownload();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // The layout is reloaded for the new configuration; init then rebinds every view and
        // redraws sizes, status text and button states from the fields, so progress survives
        // rotation without recreating the activity.
        setContentView(R.layout.self_version_up);

        init();
    }

    /** 初期化 */
    private void init() {
        // A new DownloadHelper on every call, including after configuration changes.
        mDlHelper = new DownloadHelper(this);

        mProgress = (ProgressBar)findViewById(R.id.self_vu_progress);

        mStatusText = (TextView)findViewById(R.id.self_vu_status);
        mStatusText.setText(R.string.self_vu_status_start_download);
        // Because the listener is attached after the setText above, that first text is not
        // recorded in mLastStatusText.
        mStatusText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable edit) {

                // NOP
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // NOP
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every later change, including setText with a resource id, is recorded here.
                mLastStatusText = s.toString();
            }
        });

        mDownload = (TextView)findViewById(R.id.self_vu_download_size);
        mTotal = (TextView)findViewById(R.id.self_vu_total_size);
        mPercent = (TextView)findViewById(R.id.self_vu_percent);

        // Example: with mDownloadSize 512000 and mTotalSize 2048000 the total shows 2000KB and the
        // percent (512000 / 2048000) * 100 = 25%.
        if (mTotalSize > 0) {
            mTotal.setText((mTotalSize >> 10) + "KB");
            mPercent.setText((int)(((double)mDownloadSize / (double)mTotalSize) * 100) + "%");
            mProgress.setMax(mTotalSize);
            mProgress.setProgress(mDownloadSize);
        } else {
            mTotal.setText("0KB");
            mPercent.setText("0%");
            mProgress.setProgress(0);
        }

        // Shifting right by 10 divides by 1024 and truncates, so 1500 bytes shows as 1KB.
        mDownload.setText((mDownloadSize >> 10) + "KB");

        // On the first call mLastStatusText is still empty, so this replaces the text set above;
        // after a rotation it restores the last status shown.
        mStatusText.setText(mLastStatusText);

        mRestart = (Button)findViewById(R.id.self_vu_restart);
        mCancel = (Button)findViewById(R.id.self_vu_cancel);
        mInstall = (Button)findViewById(R.id.self_vu_install);

        // In portrait hidden buttons keep their space, in landscape they give it up; any other
        // orientation keeps the previous value.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // 縦
                mInvisibleValue = View.INVISIBLE;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // 横
                mInvisibleValue = View.GONE;
                break;
            default:
                break;
        }
        //
        // レイアウトのステータス
        //
        switch (mStatus) {
            case STATUS_DOWNLOAD_READY: {
                mRestart.setVisibility(View.VISIBLE);
            }
                break;
            case STATUS_DOWNLOADING: {
                mRestart.setVisibility(mInvisibleValue);
            }
                break;
            case STATUS_INSTALL_READY: {
                mRestart.setVisibility(View.VISIBLE);
            }
                break;
            case STATUS_INSTALLING:
            case STATUS_FINISHED:
                mRestart.setVisibility(mInvisibleValue);
                break;
        }

        //
        // キャンセルボタンのステータス
        //
        switch (mStatus) {
            case STATUS_DOWNLOAD_READY:
            case STATUS_DOWNLOADING:
            case STATUS_INSTALL_READY:
                mCancel.setEnabled(true);
                break;
            case STATUS_INSTALLING:
            case STATUS_FINISHED:
                mCancel.setEnabled(false);
                break;
        }

        // Binds the LogicManager to this activity on each rebuild before updateDownloadUrl can
        // queue work on it.
        mLogicManager.initialize(this);

        // Without a KddiInstaller the install-ready screen shows the install button in place of
        // cancel, matching what setupInstallState sets up.
        if (!mDlHelper.hasKddiInstaller() && mStatus == STATUS_INSTALL_READY) {
            mRestart.setVisibility(mInvisibleValue);
            mCancel.setVisibility(View.GONE);
            mInstall.setVisibility(View.VISIBLE);
            mInstall.setEnabled(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        KLog.d(TAG, "onResume()");

        // インストーラーの設定
        if (mInstaller == null) {
            // Same choice of installer as in isInstallerEnabled and startInstall.
            mInstaller = mDlHelper.hasKddiInstaller() ? new KddiInstaller() : new DefaultInstaller();
            mInstaller.setListener(mInstallerEventListener);
        }

        // Skips init when the installer has already reported ready; readiness arrives through
        // mInstallerStatusListener, which sets mReady.
        if (mInstaller == null || mReady) {
            return;
        }

        try {
            mInstaller.init(getApplicationContext(), mInstallerStatusListener);
        } catch (Exception e) {
            // On failure the installer is dropped; the next use creates a fresh one.
            mInstaller = null;
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        KLog.d(TAG, "onPause()");

        // Dismissed here so the dialog window does not outlive the paused activity.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        // The cleanup below runs only when the activity is finishing; an ordinary pause keeps the
        // download and the installer.
        if (!isFinishing()) {
            return;
        }

        // Clears the shared downloader so onDestroy and later runs do not act on it.
        if (DataManager.getInstance().getDownloader() != null) {
            DataManager.getInstance().setDownloader(null);
        }

        if (mInstaller != null) {
            // Released only if it reported ready, mirroring the init call.
            if (mReady) {
                mInstaller.release(getApplicationContext());
            }
            mInstaller = null;
        }

        // After STATUS_INTERRUPT is saved, setStatus ignores every later change, so updating()
        // returns false for this run.
        setStatus(this, STATUS_INTERRUPT);
        moveTaskToBack(true);

        // Removes the partly or fully downloaded APK when leaving.
        File readyState = getDownloadApkFile();
        if (readyState != null && readyState.exists()) {
            KLog.d(TAG, "delete() - onPause()");
            readyState.delete();
        }
    }

    /** ボタン押下時の処理 */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.self_vu_restart:
                if (!isInstallerEnabled()) {
                    // インストーラーが無効
                    showInstallerDisabledDialogAndFinish();
                    return;
                }
                // The restart button either starts a new download or retries the install,
                // depending on the stage.
                switch (mStatus) {
                    case STATUS_DOWNLOAD_READY:
                        // ダウンロード先領域の確認
                        if (!mDlHelper.enableDownloadDirectory()) {
                            // The dialog's callback finishes the activity.
                            showUnmoutExternalStrageDialog();
                            return;
                        }
                        startDownload();
                        break;
                    case STATUS_INSTALL_READY:
                        startInstall();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.self_vu_cancel:
                // With nothing running, cancel just closes; during a download cancel(false) lets
                // doInBackground run on, the progress listener sees isCancelled and stops the
                // Downloader, and onCancelled then sets the restart state.
                if (mStatus == STATUS_INSTALL_READY || mStatus == STATUS_DOWNLOAD_READY) {
                    finish();
                } else {
                    if (mTask != null) {
                        mTask.cancel(false);
                    }
                }
                break;
            case R.id.self_vu_install:
                startInstall();
                break;
            default:
                break;
        }
    }

    /**
     * 「自己アップデート」のロジックでダウンロードURLを更新する
     */
    private void updateDownloadUrl() {
        // Silent mode for the SELF_UPDATE logic; the outcome arrives in mCallbackUrlUpdate, which
        // either stores the new URL and calls startDownload again or sets the restart state.
        LogicParameter param = new LogicParameter();
        param.isSilentMode = true;
        mLogicManager.setQueue(LogicType.SELF_UPDATE, mCallbackUrlUpdate, param);
        mLogicManager.startQueue();
    }

    /** ダウンロード開始 */
    private void startDownload() {
        // Guards against a second download while one is running or after it has finished.
        if (mStatus != STATUS_DOWNLOAD_READY) {
            return;
        }

        // ダウンロード済みチェック
        Downloader download = DataManager.getInstance().getDownloader();
        if (download != null) {
            KLog.d(TAG, "cancel()");
            download.cancel();
        }

        // A leftover file is deleted so the new download writes a fresh one.
        File apk = getDownloadApkFile();
        KLog.d(TAG, "Marketのファイルがあるかどうか");
        if (apk != null && apk.exists()) {
            KLog.d(TAG, "Marketのファイルあり");
            KLog.d(TAG, "delete() - startDownload()");
            apk.delete();
        }

        // When a new URL is needed this returns early; mCallbackUrlUpdate re-enters with
        // mNeedsNewUrl cleared and a URL set.
        if (mNeedsNewUrl || TextUtils.isEmpty(mApkUrl)) {
            updateDownloadUrl();
            return;
        }

        mStatusText.setText(R.string.self_vu_status_downloading);
        mCancel.setEnabled(true);
        mRestart.setVisibility(mInvisibleValue);
        // The task takes the URL and dt as they are at this moment.
        mTask = new SelfVersionUpTask(mApkUrl, mDt);
        mTask.execute();
        setStatus(this, STATUS_DOWNLOADING);
        DataManager.getInstance().setMarketDownloading(true);
        // Saved so updating() can later tell whether this version is already installed.
        KPreferenceUtil.setString(this, KEY_SELF_VERSIONUP_VERSION, mVersionName);

    }

    /**
     * ダウンロード再開可能状態の設定
     * 
     * @param messageId ダウンロードエラー時のメッセージ
     */
    private void setupRestartState(int messageId) {
        // Called on errors, cancels and a missing APK; it redraws the last known progress and
        // returns to STATUS_DOWNLOAD_READY so the restart button starts a new download.
        KLog.d(TAG, getString(messageId));
        // Once finished, no later callback may change the screen or status.
        if (mStatus == STATUS_FINISHED) {
            return;
        }
        mStatusText.setText(messageId);
        mTotal.setText((mTotalSize >> 10) + "KB");

        if (mTotalSize > 0) {
            mPercent.setText((int)(((double)mDownloadSize / (double)mTotalSize) * 100) + "%");
        } else {
            mPercent.setText("0%");
        }

        mProgress.setMax(mTotalSize);
        mProgress.setProgress(mDownloadSize);
        mCancel.setEnabled(true);
        mRestart.setVisibility(View.VISIBLE);
        // Clears the task so later cancel presses and progress updates no longer act on it.
        mTask = null;
        setStatus(this, STATUS_DOWNLOAD_READY);
    }

    /** インストール開始 */
    private void startInstall() {
        // Runs the installer check first, which also creates the installer if needed.
        if (!isInstallerEnabled()) {
            // インストーラーが無効
            showInstallerDisabledDialogAndFinish();
            return;
        }

        // Only an install-ready stage may start an install; repeated presses in other stages do
        // nothing.
        if (mStatus != STATUS_INSTALL_READY) {
            return;
        }

        if (!mDlHelper.enableDownloadDirectory()) {
            // The error dialog has no callback, so the activity stays in STATUS_INSTALL_READY and
            // the user can retry.
            showErrorDialog(new UnmountExternalStrageException());
            return;
        }

        mRestart.setVisibility(mInvisibleValue);

        // インストーラーの設定
        if (mInstaller == null && mInstaller == null) {
            // Creates the installer when none exists, for example after a failed init set it to
            // null.
            mInstaller = mDlHelper.hasKddiInstaller() ? new KddiInstaller() : new DefaultInstaller();
            mInstaller.setListener(mInstallerEventListener);

            if (!isInstallerEnabled()) {
                // インストーラーが無効
                showInstallerDisabledDialogAndFinish();
                return;
            }
        }

        // When the installer is not ready yet, init is attempted and the screen returns to
        // install-ready with the disabled message; the install happens on a later press after
        // onReady sets mReady.
        if (!mReady) {
            try {
                mInstaller.init(getApplicationContext(), mInstallerStatusListener);
            } catch (Exception e) {
                mInstaller = null;
            }
            setupReinstallState(getString(R.string.insmn_error_installer_disabled));
            return;
        }

        File apk = getDownloadApkFile();
        // Without the downloaded file the only way forward is a new download.
        if (apk == null || !apk.exists()) {
            setupRestartState(R.string.self_vu_restart);
            return;
        }

        // KDDIインストーラーの場合のみインストール中の表示にする
        if (mDlHelper.hasKddiInstaller()) {
            // Only with a KddiInstaller does the screen switch to an indeterminate installing
            // state; otherwise the stage stays STATUS_INSTALL_READY until the installer reports
            // back.
            mStatusText.setText(R.string.self_vu_status_installing);
            mCancel.setEnabled(false);
            mRestart.setVisibility(mInvisibleValue);
            mProgress.setIndeterminate(true);
        }
        try {
            // The result arrives asynchronously in mInstallerEventListener.onUpdateResult or
            // onError.
            mInstaller.updatePackage(PACKAGE_NAME, apk, false);
        } catch (InstallerDisabledException e) {
            showInstallerDisabledDialogAndFinish();
            return;
        }
        if (mDlHelper.hasKddiInstaller()) {
            setStatus(this, STATUS_INSTALLING);
        }
    }

    /** インストール再開可能状態へ設定 */
    private void setupReinstallState(String msg) {
        // Used after a failed or not-yet-possible install; it keeps the downloaded file and lets
        // the restart button retry the install.
        if (mStatus == STATUS_FINISHED) {
            return;
        }
        // ファイルのチェック
        File apk = getDownloadApkFile();
        // If the file has gone, this falls back to the restart-download state with an install
        // error message.
        if (apk == null || !apk.exists()) {
            setupRestartState(R.string.self_vu_status_install_errored);
            return;
        }

        mStatusText.setText(msg);
        mProgress.setIndeterminate(false);
        mCancel.setEnabled(true);
        mRestart.setVisibility(View.VISIBLE);
        // Clears the downloading flag that startDownload set in DataManager.
        DataManager.getInstance().setMarketDownloading(false);
        setStatus(this, STATUS_INSTALL_READY);
    }

    /** インストール可能状態へ設定 */
    private void setupInstallState(String msg) {
        // Used after a successful download without a KddiInstaller; unlike setupReinstallState it
        // hides cancel and shows the install button.
        if (mStatus == STATUS_FINISHED) {
            return;
        }

        // ファイルのチェック
        File apk = getDownloadApkFile();
        if (apk == null || !apk.exists()) {
            setupRestartState(R.string.self_vu_status_errored);
            return;
        }

        mStatusText.setText(msg);
        mProgress.setIndeterminate(false);
        mCancel.setVisibility(View.GONE);
        mCancel.setEnabled(false);
        mInstall.setVisibility(View.VISIBLE);
        mInstall.setEnabled(true);
        mRestart.setVisibility(mInvisibleValue);
        DataManager.getInstance().setMarketDownloading(false);
        setStatus(this, STATUS_INSTALL_READY);
    }

    /** インストール終了 */
    private void finishInstall() {
        // Accepts a result only while installing or install-ready, so a repeated success report
        // after STATUS_FINISHED does nothing.
        if (mStatus != STATUS_INSTALLING && mStatus != STATUS_INSTALL_READY) {
            return;
        }

        mStatusText.setText(R.string.self_vu_status_installed);

        notifyUpdate();

        // Set before the cleanup below so the UI setters that check STATUS_FINISHED ignore any
        // late callbacks.
        setStatus(this, STATUS_FINISHED);

        File apk = getDownloadApkFile();
        if (apk != null && apk.exists()) {
            KLog.d(TAG, "delete() - finishInstall()");
            apk.delete();
        }

        if (DataManager.getInstance().getDownloader() != null) {
            DataManager.getInstance().setDownloader(null);
        }

        // Released only if it reported ready, as in onPause.
        if (mInstaller != null) {
            if (mReady) {
                mInstaller.release(getApplicationContext());
            }
            mInstaller = null;
        }

        finish();
    }

    /** インストール終了を通知に出す */
    private void notifyUpdate() {
        String text = getString(R.string.self_vu_updated);

        // Tapping the notification launches this app's launcher activity; the flags come from
        // ApiDifferencesUtil.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME), ApiDifferencesUtil.getPendingIntentFlag(0));

        Notification n = new Notification();
        n.tickerText = text;
        // Android 7.0 未満の場合のみ number を設定する
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
            n.number = 0;
        }
        // The notification is removed once tapped.
        n.flags = Notification.FLAG_AUTO_CANCEL;

        Notification notification = NotificationBuilderUtilWrapper.createNotificationInfo(this, text, text, contentIntent, n, R.drawable.market_icon_notify, null);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first and then notifying with the same id replaces any earlier update
        // notification.
        notificationManager.cancel(ID_NOTIFY);
        notificationManager.notify(ID_NOTIFY, notification);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back or clear while downloading, install-ready or installing asks for confirmation; in
        // other stages the switch falls through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CLEAR:
                if (mStatus == STATUS_DOWNLOADING || mStatus == STATUS_INSTALL_READY || mStatus == STATUS_INSTALLING) {
                    showCancelConfirmDialog();
                    return true;
                }
        }

        return super.onKeyDown(keyCode, event);
    }

    /** ダウンロードキャンセルダイアログ表示 */
    private void showCancelConfirmDialog() {

        // OK/Cancelのリスナ
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Yes cancels a running download, deletes the APK and finishes; No only
                        // forgets the dialog.
                        if (mStatus == STATUS_DOWNLOADING && mTask != null) {
                            mTask.cancel(false);
                        }
                        File apk = getDownloadApkFile();
                        if (apk != null && apk.exists()) {
                            KLog.d(TAG, "delete() - showCancelConfirmDialog()");
                            apk.delete();
                        }
                        finish();
                    }
                        break;
                }
                mDialog = null;
            }
        };

        // ダイアログの生成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dig_title_close_confirm);
        builder.setMessage(R.string.dig_message_self_vu_cancel_confirm);
        builder.setPositiveButton(getString(R.string.dig_btn_yes), listener);
        builder.setNegativeButton(getString(R.string.dig_btn_no), listener);

        // Built even when finishing, but shown only when the activity is still live; onPause
        // dismisses it.
        mDialog = builder.create();

        if (isFinishing()) {
            return;
        }

        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    /**
     * APKファイルを返す。
     * 
     * @return APKファイル。保存先が取得できなかった場合はnull
     */
    private File getDownloadApkFile() {

        // Returns null when the helper has no save path; every caller checks for null before using
        // the file.
        if (mDlHelper.getSavePath() == null) {
            return null;
        }

        return new File(mDlHelper.getSavePath(), APK_NAME);
    }

    // ///////////////////////////////////////////////////
    // public static
    // ///////////////////////////////////////////////////
    /** Intent生成メソッド */
    public static Intent createIntent(Context parent, String apkUrl, String version, String dt) {
        // Callers pass the APK URL, the version name and the dt header value, which onCreate reads
        // back under the same keys.
        Intent intent = new Intent(parent, ActivitySelfVersionUp.class);
        intent.putExtra(PARAM_URL, apkUrl);
        intent.putExtra(PARAM_VERSION, version);
        intent.putExtra(PARAM_DT, dt);
        return intent;
    }

    // ///////////////////////////////////////////////////
    // private
    // ///////////////////////////////////////////////////

    private void setStatus(Context ctx, int status) {
        // Once STATUS_INTERRUPT is set, neither the field nor the saved preference changes again.
        if (mStatus == STATUS_INTERRUPT) {
            return;
        }
        mStatus = status;
        KLog.d(TAG, "mStatus : " + status);
        // Persisted so updating() can read the stage without this activity.
        KPreferenceUtil.setInt(ctx, KEY_SELF_VERSIONUP_STATUS, status);
    }

    private static void deleteStatus(Context ctx) {
        // Removes both keys so updating() returns false until a new download starts.
        KPreferenceUtil.delete(ctx, KEY_SELF_VERSIONUP_STATUS);
        KPreferenceUtil.delete(ctx, KEY_SELF_VERSIONUP_VERSION);
    }

    public static boolean updating(Context ctx) {
        // Integer.MAX_VALUE is the default, meaning no status has been saved.
        int status = KPreferenceUtil.getInt(ctx, KEY_SELF_VERSIONUP_STATUS, Integer.MAX_VALUE);
        // Any value other than these five, such as STATUS_DOWNLOADING or STATUS_INSTALLING, counts
        // as a possible update in progress.
        if (status == STATUS_INTERRUPT || status == STATUS_DOWNLOAD_READY || status == STATUS_INSTALL_READY || status == STATUS_FINISHED || status == Integer.MAX_VALUE) {
            return false;
        }

        String version = KPreferenceUtil.getString(ctx, KEY_SELF_VERSIONUP_VERSION, "");
        // No saved version means the saved status cannot be checked, so the stale keys are
        // removed.
        if (TextUtils.isEmpty(version)) {
            deleteStatus(ctx);
            return false;
        }
        try {
            String currentVersion = ApiDifferencesUtil.changeGetPackageInfo(ctx.getPackageManager(), ctx.getPackageName(), 0).versionName;
            // Example: status 1 with saved version "2.0" and installed "1.9" returns true; once
            // "2.0" is installed the keys are removed and false is returned.
            if (version.equals(currentVersion)) {
                deleteStatus(ctx);
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If this package's info cannot be read, the saved state is cleared and no update is
            // reported.
            deleteStatus(ctx);
            return false;
        }
        return true;
    }

    /** 外部ストレージが利用不可の時に表示するエラーダイアログを表示する。 */
    private void showUnmoutExternalStrageDialog() {

        DialogManagerBase dialogManager = new DialogManagerBase();
        dialogManager.setActivity(this);
        // Any dialog event finishes the activity.
        dialogManager.showDialog(DialogType.UNAVAILABLE_STORAGE, new DialogCallback() {

            @Override
            public void dialogEvent(DIALOG_URGE type, DialogParameter dialogParam) {

                finish();
            }
        }, null);
    }

    /**
     * エラーダイアログを表示する。
     * 
     * @param e 表示するエラー。AppExceptionの派生クラス。
     */
    private void showErrorDialog(Exception e) {

        DialogParameter logicParam = new DialogParameter();
        // The exception is passed under "KEY_EXCEPTION"; with no callback the activity stays open.
        logicParam.put("KEY_EXCEPTION", e);
        DialogManagerBase dialogManager = new DialogManagerBase();
        dialogManager.setActivity(this);
        dialogManager.showDialog(DialogType.ERROR, null, logicParam);
    }

    /** Kddi Installer無効時エラーダイアログを表示する。 */
    private void showInstallerDisabledDialogAndFinish() {

        DialogManagerBase dialogManager = new DialogManagerBase();
        dialogManager.setActivity(this);
        // Any dialog event finishes the activity.
        dialogManager.showDialog(DialogType.DISABLED_KDDI_INSTALLER, new DialogCallback() {

            @Override
            public void dialogEvent(DIALOG_URGE type, DialogParameter dialogParam) {
                finish();
            }
        }, null);
    }

    /**
     * {@link ApkInstaller} の使用可否を取得する。
     * 
     * @return 使用可能な場合true。
     */
    private boolean isInstallerEnabled() {

        // インストーラーの設定
        if (mInstaller == null) {
            // Side effect: creates the installer if none exists, so callers can use mInstaller
            // afterwards.
            mInstaller = mDlHelper.hasKddiInstaller() ? new KddiInstaller() : new DefaultInstaller();
            mInstaller.setListener(mInstallerEventListener);
        }
        return mInstaller.isEnabled(this);
    }

    // ///////////////////////////////////////////////////
    // inner class
    // ///////////////////////////////////////////////////
    class SelfVersionUpTask extends MarketAsyncTask<String, Integer, String> {

        /**
         * Created in doInBackground and used by the progress listener and onProgressUpdate.
         */
        private Downloader mDownloader = null;

        /**
         * Set by the listener on a download error; onPostExecute checks it before anything else.
         */
        private Exception mException = null;

        private boolean mCanceled = false;

        /**
         * Body of a response whose content type is not the APK type, read as UTF-8 text for
         * ErrorXmlParseTask.
         */
        private String mErrorXml = null;

        /**
         * Shadows the activity's mDt with the value given to the constructor.
         */
        private String mDt = null;

        /// <Downloader.EventListenerの実装>
        private Downloader.EventListener progressListener = new Downloader.EventListener() {

            @Override
            public void onProgress(int bytes) {

                // Passes the byte count so far to onProgressUpdate on the UI thread.
                publishProgress(bytes);

                // 中断要求があれば、ダウンロードを中断。
                if (isCancelled()) {
                    // This is how cancel(false) from onClick or the dialog actually stops the
                    // transfer.
                    mDownloader.cancel();
                }
            }

            @Override
            public void onError(Exception e, boolean isNetworkError) {

                mException = e;
            }

            @Override
            public void onCanceled(boolean noReset) {
                mCanceled = true;
            }
        };

        // /// </Downloader.EventListenerの実装>

        /** APKのURL */
        private final String mApkUrl;

        /** コンテキスト */
        private final Context mContext = ActivitySelfVersionUp.this;

        /**
         * コンストラクタ
         * 
         * @param url APKダウンロードURL
         */
        public SelfVersionUpTask(String url, String dt) {
            mApkUrl = url;
            mDt = dt;
        }

        /*
         * (非 Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(String... params) {

            // A new Downloader for every run of the task.
            mDownloader = new Downloader(mContext, mApkUrl, false, null);
            // The header is added only when dt is non-empty.
            if(!TextUtils.isEmpty(mDt)) {
                KLog.d("dt val check","mDt = " + mDt);
                mDownloader.setRequestHeader("x-dt", mDt);
            }

            // ダウンロード進捗コールバックの設定。
            mDownloader.setProgressListener(progressListener);

            mDownloader.setFileName(APK_NAME);
            // Same folder that getDownloadApkFile uses, so the activity finds the file under
            // APK_NAME.
            mDownloader.setSavePath(mDlHelper.getSavePath());

            // DataManagerに格納し、Activity終了時にDownloaderの状態を確認できるようにしておく。
            DataManager.getInstance().setDownloader(mDownloader);

            KLog.d(TAG, "download!!START!!");
            // ダウンロード処理
            if (!mDownloader.start()) {
                return null;
            }
            KLog.d(TAG, "download!!END!!");
            // A response that is not the APK content type is read as error text and gives a null
            // result.
            if (!mContext.getString(R.string.content_type_apk).equals(mDownloader.getContentType())) {

                try {
                    mErrorXml = readErrorFile();
                } catch (IOException e) {
                    mErrorXml = null;
                }
                return null;
            } else {
                return mDownloader.getFileName();
            }
        }

        /**
         * Reads the whole saved file into a buffer sized by available(), decodes it as UTF-8 and
         * deletes the file.
         */
        private String readErrorFile() throws IOException {

            String result = null;

            FileInputStream fis = null;
            try {
                File file = new File(mDlHelper.getSavePath(), mDownloader.getFileName());
                fis = new FileInputStream(file);
                int size = fis.available();
                byte[] buf = new byte[size];
                fis.read(buf);
                result = new String(buf, "UTF-8");

                // Closed before the delete; the finally block closes the stream only when an
                // exception left it open.
                fis.close();
                fis = null;

                if (file.exists()) {
                    file.delete();
                }
            } finally {
                if (fis != null) {
                    fis.close();
                    fis = null;
                }
            }

            return result;
        }

        /*
         * (非 Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Cleared first so onProgressUpdate and cancel presses stop using this task.
            mTask = null;

            DataManager.getInstance().setMarketDownloading(false);

            // エラーコードによる処理分岐
            if (mException instanceof InsufficientStorageException) {
                // 容量不足
                DialogInsufficientStorage.StorageType stype = new DownloadHelper(getApplicationContext()).hasKddiInstaller() ? DialogInsufficientStorage.StorageType.INTERNAL : DialogInsufficientStorage.StorageType.EXTERNAL;
                DialogInsufficientStorage.DialogParameterForInsufficientStorage param = new DialogInsufficientStorage.DialogParameterForInsufficientStorage(stype);
                DialogManagerBase dialogManager = new DialogManagerBase();
                dialogManager.setActivity(ActivitySelfVersionUp.this);
                dialogManager.showDialog(DialogType.INSUFFICIENT_STORAGE, null, param);
                setupRestartState(R.string.self_vu_status_errored);
            } else if (mException != null) {
                // エラーが起きたので、再開可能状態へ
                setupRestartState(R.string.self_vu_status_errored);
                // ファイルが見つからない場合は次回URLを更新する
                mNeedsNewUrl = mException instanceof FileNotFoundException;
            } else if (mCanceled) {
                // 処理が中断された場合
                KLog.d(TAG, "mCancel = true");
                setupRestartState(R.string.self_vu_status_canceled);
            } else if (result == null) {
                // エラー電文があればエラーダイアログを表示する
                if (mErrorXml != null && mErrorXml.length() > 0) {
                    // The error text is parsed in a second task which shows the dialog; the
                    // restart state below is set at once.
                    new ErrorXmlParseTask().execute(mErrorXml);
                }
                setupRestartState(R.string.self_vu_status_errored);
            } else if (mDlHelper.hasKddiInstaller()) {
                // 正常終了
                KLog.d(TAG, "インストール準備完了");
                // The install-ready state must be set first because startInstall checks for
                // STATUS_INSTALL_READY.
                setupReinstallState(getString(R.string.self_vu_status_start_install));
                // KDDIインストーラーの場合はそのままインストールを開始する
                startInstall();
            } else {
                // Without a KddiInstaller the user starts the install with the install button.
                setupInstallState(getString(R.string.self_vu_status_downloaded));
            }
        }

        /*
         * (非 Javadoc)
         * @see android.os.AsyncTask#onProgressUpdate(Progress[])
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {

            super.onProgressUpdate(progress);

            // Late progress after an error or cancel is ignored.
            if (mException != null || mCanceled) {
                return;
            }

            // A null mTask means setupRestartState has already run, so the screen is left as it
            // set it.
            if (mTask != null) {
                mDownloadSize = progress[0];
                mTotalSize = mDownloader.getApkSize();

                // A negative size is clamped to 0, which shows 0KB and 0%.
                if (mTotalSize < 0) {
                    mTotalSize = 0;
                }

                if (mProgress != null) {
                    mProgress.setMax(mTotalSize);
                    mProgress.setProgress(mDownloadSize);
                }

                if (mDownload != null) {
                    mDownload.setText((mDownloadSize >> 10) + "KB");
                }

                if (mTotal != null) {
                    mTotal.setText((mTotalSize >> 10) + "KB");
                }

                if (mPercent != null) {
                    if (mTotalSize > 0) {
                        // Example: 300000 of 1200000 bytes gives 25%.
                        mPercent.setText((int)(((double)mDownloadSize / (double)mTotalSize) * 100) + "%");
                    } else {
                        mPercent.setText("0%");
                    }
                }
            }
        }

        /**
         * タスクがキャンセルされた時に呼ばれる。
         */
        @Override
        protected void onCancelled() {

            // The task framework calls this in place of onPostExecute after cancel, so the restart
            // state is set here.
            super.onCancelled();
            KLog.d(TAG, "onCancelled()");
            setupRestartState(R.string.self_vu_status_canceled);
        }
    }

    /**
     * Turns the error response text into an AppException in the background and shows it in an
     * error dialog.
     */
    private class ErrorXmlParseTask extends MarketAsyncTask<String, String, AppException> {

        @Override
        protected AppException doInBackground(String... params) {

            // Exactly one string is expected; any other count gives null.
            if (params.length != 1) {
                return null;
            }

            AppException exception = null;
            String result = params[0];
            try {
                XmlPullParser xpp = Xml.newPullParser();
                xpp.setInput(new InputStreamReader(new ByteArrayInputStream(result.getBytes())));

                XRoot root = XMLParser.parseXML(xpp);
                // With no parsed result, no messages or an invalid code, a TelegramException
                // without text is used.
                if (root == null
                        || root.result == null
                        || root.result.messages == null
                        || root.result.code == XResult.INVALID_RESULT_CODE) {
                    // エラーメッセージがない
                    exception = new TelegramException();
                    return exception;
                }

                XMessages messages = root.result.messages;
                if (!messages.messages.isEmpty()) {
                    // Messages are joined with newlines, so ["A", "B"] becomes "A\nB\n".
                    StringBuilder sb = new StringBuilder();
                    for (String msg : messages.messages) {
                        sb.append(msg).append("\n");
                    }
                    exception = new TelegramException(sb.toString());
                } else {
                    exception = new TelegramException();
                }
                return exception;
            } catch (AppException e) {
                exception = e;
            } catch (XmlPullParserException e) {
                // Parser errors are wrapped in a ContinuableException.
                exception = new ContinuableException(e);
            }

            return exception;
        }

        @Override
        protected void onPostExecute(AppException e) {

            DialogManagerBase dialogManager = new DialogManagerBase();
            dialogManager.setActivity(ActivitySelfVersionUp.this);
            // Initialized before showDialog, unlike the other dialog managers in this activity.
            dialogManager.initialize();

            DialogParameter logicParam = new DialogParameter();
            logicParam.put("KEY_EXCEPTION", e);
            dialogManager.showDialog(DialogType.ERROR, null, logicParam);
        }
    }

    /**
     * URL更新のLogicCallback
     */
    private LogicCallback mCallbackUrlUpdate = new LogicCallback() {

        // Stores the fetched URL; version and dt are replaced only when the result contains them,
        // then the download is retried.
        public void taskEndCallback(LogicType mTaskKind, LogicParameter result) throws AppException {

            // URL取得
            String url = (String)result.get("KEY_VERSIONUP_URL");
            mApkUrl = url;
            if (result.get("KEY_VERSIONUP_VERSION") != null) {
                mVersionName = (String) result.get("KEY_VERSIONUP_VERSION");
            }
            if (result.get("KEY_VERSIONUP_DT") != null) {
                mDt = (String) result.get("KEY_VERSIONUP_DT");
            }
            // Cleared before startDownload so it downloads instead of asking for a URL again.
            mNeedsNewUrl = false;
            startDownload();
        };

        public void taskCancelCallback(LogicType mTaskKind, LogicParameter result) {

            // The next restart press tries the URL update again.
            mNeedsNewUrl = true;
            setupRestartState(R.string.self_vu_status_error_update_url);
        }
    };

    /** インストーラのレディ状態チェック */
    private final ApkInstaller.StatusListener mInstallerStatusListener = new ApkInstaller.StatusListener() {

        @Override
        public void onUnready() {

            // Set from installer callbacks; startInstall and release depend on it.
            mReady = false;
        }

        @Override
        public void onReady() {

            mReady = true;
        }
    };

    /** インストールのイベント受信 */
    private final ApkInstallerObserver mInstallerEventListener = new ApkInstallerObserver() {

        public void onInstallResult(int resultcd, String pkgname) {
            /* none */}

        public void onUpdateResult(int resultcd, String pkgname) {
            InstallerMessages errmsg = new InstallerMessages(ActivitySelfVersionUp.this);
            String msg = errmsg.getInstallMessage(resultcd, getString(R.string.app_name), false);
            // Result code 1 finishes the install; any other code returns to install-ready with the
            // message InstallerMessages builds for that code.
            if (resultcd == 1) {
                finishInstall();
            } else {
                setupReinstallState(msg);
            }
        }

        public void onUninstallResult(int resultcd, String pkgname) {
            /* none */}

        public void onError(String pkgname, AppException exception) {
            // Any installer error keeps the downloaded file and lets the user retry.
            setupReinstallState(getString(R.string.service_text_updatie_error));
        }
    };

    @Override
    protected void onStop() {
        KLog.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        KLog.d(TAG, "onDestoy()");
        // Cancels any download still held by DataManager and calls noDeleteApk on it as the
        // activity is destroyed.
        Downloader download = DataManager.getInstance().getDownloader();
        if (download != null) {
            KLog.d(TAG, "cancel()");
            download.cancel();
            download.noDeleteApk();
        }
        super.onDestroy();
    }
}
