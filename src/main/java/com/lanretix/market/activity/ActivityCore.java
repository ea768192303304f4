/*
 * Base activity for the market screens. It routes the create, restart, resume and pause callbacks
 * into subclass "Safety" hooks and sends any Throwable they raise to errorProcess, which shows an
 * error dialog whose finish action closes the screen. It owns a LogicManager and a dialog manager
 * supplied by the subclass: onPause marks the logic suspended and cancels both, and onResume
 * reopens the dialogs and restarts the queue. Subclass layouts are hosted in a ViewSwitcher inside
 * the main layout, which switches between loading, connection-error and content children. It also
 * drives the ID setup flow: entry and confirm dialogs chain through callbacks posted on the
 * handler and end in two-step certification, whose outcome reaches overridable hooks, and a
 * one-shot parent callback is notified at the end.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.R;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.core.KMTabSubjectActivity;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogChangeAuOneId;
import com.lanretix.market.dialog.DialogComplete;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.CustomRadioButton;
import com.lanretix.market.ui.MultiPayManager;
import com.lanretix.market.ui.TwoStepCertificationManager;
import com.lanretix.market.ui.ViewSwitcher;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.SelfPermissionChecker;

/**
 * マーケット画面の基底Activity
 */
public abstract class ActivityCore extends KMTabSubjectActivity {

    // 定数
    protected static final int SCREEN_MODE_LOADING = 0;
    /**
     * Each mode value is also the child index passed to ViewSwitcher.switchChildByIndex. The
     * values 0, 1 and 2 must therefore match the order of the children under base_root.
     */
    protected static final int SCREEN_MODE_CONNECTION_ERROR = 1;
    protected static final int SCREEN_MODE_MAIN_CONTENTS = 2;

	/**
	 * Used only for trace logging; the lifecycle traces also append the concrete subclass name
	 * from getClass().
	 */
	private static final String TAG = "ActivityCore";

    /**
     * Holds the task most recently posted by the change-ID entry callback, so that onDestroy can
     * remove it from the handler if it has not run yet.
     */
    protected Runnable runnable;

    /**
     * Created per instance and set to null in onDestroy. onPause and onResume toggle its
     * isSuspenedNow flag, and errorProcess empties it before showing an error.
     */
    protected LogicManager logicManager = new LogicManager(); // ロジック管理部

    // ダイアログマネージャ
    // 基底クラスを使用する
    protected DialogManagerBase dialogManager = null;

    /**
     * Shared by every dialog that errorProcess opens; confirming with the finish urge closes this
     * activity.
     */
    private ErrorDialogHandler errHandler = new ErrorDialogHandler();

    // 利用許可実行クラス
    protected MarketAuthManager marketAuthManager = new MarketAuthManager();

    // 端末情報
    protected DeviceInfoWrapper deviceInfoWrapper = null;

    // 変更後のau oneID
    protected String mNewId = null;
    // 変更後のau onePW
    protected String mNewPw = null;

    protected boolean isRetryMarketAuthError = false;

    /**
     * Set to true in the confirm callback only when a non-empty ID is already stored.
     * showCompleteDialog uses it to choose the change wording instead of the registration wording.
     */
    protected boolean isChangeAuOneId = false;

    /**
     * Bound to the looper of the thread that constructs the activity. Dialog-showing tasks are
     * posted here so that they run after the current dialog callback has returned.
     */
    protected Handler handler = new Handler(Looper.myLooper());

    /** 親画面の通知に用いるコールバック */
    private DialogCallback rootCallBackForSetAuoneId = null;

    /**
     * 二段階認証結果の通知リスナー
     */
    private TwoStepCertificationManager.TwoStepCertificationResultListener mTwoStepListener = new TwoStepCertificationManager.TwoStepCertificationResultListener() {
        @Override
        public void onSuccess() {
            // A successful two-step certification goes straight to the overridable success hook.
            onGetMarketAuthSuccess();
        }
        @Override
        public void onError(LogicType logicType, int resultCode, LogicParameter param) {
            // Only market-auth and resolve-URL failures reach the error hook; failures of any
            // other logic type are dropped here.
            if (LogicType.GET_MARKET_AUTH == logicType
                    || LogicType.GET_MARKET_AUTH_ON_DISP == logicType
                    || LogicType.GET_RESOLVE_URL == logicType) {
                onGetMarketAuthError(logicType, param, resultCode);
            }
        }
        @Override
        public void onCancel() {
            // A user cancel is reported as a non-silent error with a null logic type and result
            // code -99, so a subclass can tell it apart from a logic failure.
            LogicParameter param = new LogicParameter();
            param.isSilentMode = false;
            onGetMarketAuthError(null, param, -99);
        }
    };

    /**
     * 二段階認証レイアウトリスナー
     */
    private TwoStepCertificationManager.TwoStepCertificationLayoutListener mTwoStepLayoutListener = new TwoStepCertificationManager.TwoStepCertificationLayoutListener() {
        @Override
        public void removeView(View viw) {
            ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.base_root);
            // When the main layout with base_root is not installed, the view is hidden instead of
            // removed.
            if(vs != null) {
                vs.removeView(viw);
            }else{
                viw.setVisibility(View.GONE);
            }
        }

        @Override
        public void addView(View viw) {
            ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.base_root);
            // Without base_root the two-step view replaces the whole content through the
            // platform's setContentView(View). Only the int overload is wrapped by this class.
            if(vs != null) {
                vs.addView(viw);
            }else{
                ActivityCore.this.setContentView(viw);
            }
    }
    };

    /**
     * auth成功後の追加処理
     */
    protected void onGetMarketAuthSuccess() {
        // 継承先での実装に任せる。
    }

    /**
     * authエラー後の追加処理
     * @param resultCode エラーコード
     */
    protected void onGetMarketAuthError(LogicType logicType, LogicParameter param, int resultCode) {
        // 継承先での実装に任せる。
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The two-step certification UI hears about configuration changes only while DataManager
        // reports it as visible.
        if ( DataManager.getInstance().isTwoStepCertificationVisible() ) {
            TwoStepCertificationManager.onConfigurationChanged(newConfig);
        }
    }

	/**
	 * アプリケーション詳細画面遷移
	 *
	 * @param appId
	 *            ID_APPLICATION:アプリケーションID ID_REFERER:リファラー
	 */
	public void showAppDetail(String appId, String id_referrer) {
		// アプリケーション詳細画面に遷移
		Intent intent = new Intent(this, ActivityDetail.class);

		intent.putExtra("ID_APPLICATION", appId);
		intent.putExtra("ID_REFERER", id_referrer);

		// インテントを実行し、アプリケーション詳細画面に遷移する
		startMarketActivity(intent);
	}

	/**
	 * アプリケーション詳細画面遷移
	 *
	 * @param appId
	 *            ID_APPLICATION:アプリケーションID ID_REFERER:リファラー provide_target:提供対象情報
	 */
	public void showAppDetail(String appId, String id_referrer,
			String provide_target) {
		// アプリケーション詳細画面に遷移
		Intent intent = new Intent(this, ActivityDetail.class);

		// Same extras as the two-argument overload, plus provide_target.
		intent.putExtra("ID_APPLICATION", appId);
		intent.putExtra("ID_REFERER", id_referrer);
		intent.putExtra("provide_target", provide_target);

		// インテントを実行し、アプリケーション詳細画面に遷移する
		startMarketActivity(intent);
	}


    /**
     * アプリケーション詳細画面遷移
     *
     * @param appId
     *            ID_APPLICATION:アプリケーションID ID_REFERER:リファラー provide_target:提供対象情報
     */
    public void replaceAppDetail(String appId, String id_referrer,
            String provide_target) {
        // アプリケーション詳細画面に遷移
        Intent intent = new Intent(this, ActivityDetail.class);

        intent.putExtra("ID_APPLICATION", appId);
        intent.putExtra("ID_REFERER", id_referrer);
        intent.putExtra("provide_target", provide_target);
        // With FLAG_ACTIVITY_CLEAR_TOP, the activities above an existing detail screen in the task
        // are closed instead of another copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // インテントを実行し、アプリケーション詳細画面に遷移する
        startMarketActivity(intent);
    }

    /**
     * アプリをstartActivityする
     *
     * @param intent
     *            startActivityに渡すIntent
     */
    public void startMarketActivity(Intent intent) {
        // All screen transitions in this class go through here, so a subclass can override this
        // one method to change how market screens are launched.
        startActivity(intent);
    }

    // --- [オーバーライドメソッド] ---
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KLog.funcIn(TAG, getClass().getSimpleName() + "::onCreate");
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content is set, which is why this runs
        // before onCreateSafety, where subclasses call setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KLog.isLoggable = isDebuggable();
        // The managers are ready before the subclass hook runs, so onCreateSafety can queue logic
        // and show dialogs.
        logicManager.initialize(this);
        logicManager.isSuspenedNow = false;
        // getDialogManagerInstance is abstract, so the subclass supplies the manager. It is
        // fetched again in onResume and onPause.
        dialogManager = getDialogManagerInstance();
        dialogManager.setActivity(this);
        marketAuthManager.initialize(this);
        deviceInfoWrapper = DeviceInfoWrapper.getInstance(getApplicationContext());

        // Any Throwable from subclass setup, not only AppException, goes to errorProcess. Because
        // startQueue sits inside the same try, it is skipped when setup fails.
        try {
            this.onCreateSafety(savedInstanceState);
            // Logic queued during onCreateSafety starts running only at this point.
            logicManager.startQueue();
        } catch (Throwable th) {
            errorProcess(th);
        }
        KLog.funcOut(TAG, getClass().getSimpleName() + "::onCreate");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        KLog.funcIn(TAG, getClass().getSimpleName() + "::onRestart");
        super.onRestart();
        try {
            onRestartSafety();
        } catch (Throwable th) {
            errorProcess(th);
        }
        KLog.funcOut(TAG, getClass().getSimpleName() + "::onRestart");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The manager is fetched and bound again because onPause detached it with
        // setActivity(null).
        dialogManager = getDialogManagerInstance();
        dialogManager.setActivity(this);
        try {
            // Order of hooks: the base hook, then the subclass hook, then the multi-pay web view.
            // A failure in any of them skips the ones after it.
            onResumeActivityBase();

            onResumeSafety();

            MultiPayManager.onResumeMultipayWebView(this);
        } catch (Throwable th) {
        	errorProcess(th);
        }
    	if (logicManager != null && dialogManager != null) {

    		// Set only by onPause, so on the first resume after onCreate nothing is reopened or
    		// restarted here.
    		if (logicManager.isSuspenedNow) {
	            logicManager.isSuspenedNow = false;
	            dialogManager.reOpen();
	            // isStartResumeLogic defaults to true. startResumeLogic resets the flag and
	            // reopens dialogs again, then starts the queue only when no dialog is continuing.
	            if(isStartResumeLogic()) {
	            	// ダイアログを開けなかった場合だけ、ロジックを開始する
	            	startResumeLogic();
	            }
    		}
    	}
    }

    /***/
    protected void onResumeActivityBase() {
        // 各実装クラスで実装
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	if (logicManager != null && dialogManager != null) {
	        // Pending logic and open dialogs are cancelled on every pause, and the flag tells the
	        // next onResume to bring them back.
	        logicManager.isSuspenedNow = true;
	        logicManager.cancelAll();
	        dialogManager.cancelAll(this);

    	}

        try {
            onPauseSafety();
            MultiPayManager.onPauseMultipayWebView(this);
        }catch (Throwable th) {
            errorProcess(th);
        }

        // The activity is detached only after onPauseSafety, so the subclass hook still runs with
        // it attached.
        dialogManager = getDialogManagerInstance();
        dialogManager.setActivity(null);
    }

    /**
     * Activity.onClick()抑止用
     * @return true：抑止なし
     */
    public boolean movable() {
        // Default allows clicks; a subclass returns false to suppress Activity.onClick handling.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        KLog.funcIn(TAG, getClass().getSimpleName() + "::onStop");
        super.onStop();
        // Unlike the earlier hooks, onStopSafety and onDestroySafety are not wrapped in try/catch,
        // so anything they throw propagates out of the lifecycle call.
        onStopSafety();
        KLog.funcOut(TAG, getClass().getSimpleName() + "::onStop");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        KLog.funcIn(TAG, getClass().getSimpleName() + "::onDestroy");
        super.onDestroy();
        // Subclass cleanup runs first, while the managers still exist. Each manager is then
        // released and set to null, which the null checks in onPause and startResumeLogic rely on.
        onDestroySafety();

        if (logicManager != null) {
            logicManager.removeAll();
            logicManager = null;
        }

        if (dialogManager != null) {
            dialogManager.cancelAll(this);
            dialogManager = null;
        }

        if( marketAuthManager != null ) {
            marketAuthManager.destroy();
            marketAuthManager = null;
        }

        errHandler = null;

        // Only the task stored in runnable is removed from the handler, and the handler itself is
        // cleared only in that case.
        if ( runnable != null ) {
            handler.removeCallbacks(runnable);
            runnable = null;
            handler = null;
        }
        KLog.funcOut(TAG, getClass().getSimpleName() + "::onDestroy");
    }

    /**
     * The create, restart, resume and pause hooks run inside try blocks that route failures to
     * errorProcess. The stop and destroy hooks cannot throw checked exceptions.
     */
    protected abstract void onCreateSafety(Bundle savedInstanceState) throws AppException;
    protected abstract void onRestartSafety() throws AppException;
    protected void onResumeSafety() throws AppException {
        // 各実装クラスで実装
    }
    protected void onPauseSafety() throws AppException {
        // 各実装クラスで実装
    }
    protected abstract void onStopSafety();
    protected abstract void onDestroySafety();
    /**
     * Called on create, resume and pause, so it should return the manager the subclass wants bound
     * to this activity each time.
     */
    protected abstract DialogManagerBase getDialogManagerInstance();

    // --- [privateメソッド] ---
    /**
     * エラー時の処理
     * @param th 発生した例外
     */
    protected void errorProcess(Throwable th) {
        KLog.funcIn(TAG, "showErrorDialog", "Throwable", th);
        // Queued logic is discarded first, so no further work runs behind the error dialog.
        logicManager.removeAll();
        // Inflate and IllegalStateException failures are shown through this activity's own dialog
        // manager, with the exception under KEY_EXCEPTION. Everything else goes to the static
        // DialogManager.showGeneralError. Both paths use errHandler, so confirming finishes the
        // activity.
        if ( th instanceof InflateException
                || th instanceof IllegalStateException  ) {
        	// setContentViewの失敗やフラグメント例外用
            DialogParameter param = new DialogParameter();
            param.put("KEY_EXCEPTION", th);
            dialogManager.showDialog(DialogType.ERROR, errHandler, param);
        } else {
        	DialogManager.showGeneralError(th, errHandler);
        }
        KLog.funcOut(TAG, "showErrorDialog");
    }

    /**
     * デバッグ判定取得
     * @return　デバッグの場合true、そうでない場合false
     */
    private boolean isDebuggable() {
    	return KStaticInfo.isDebuggable();
    }

    /**
     * エラー画面のOKボタン押下時処理。 現在の画面を終了する。
     */
    private class ErrorDialogHandler implements DialogCallback {
        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter dialogParam) {
            KLog.funcIn(TAG, "dialogEvent");
            switch (urge) {
                // Only the finish urge closes the activity; any other urge leaves it open.
                case DIALOG_URGE_FINISH:
                	finish(); // 呼び出し元画面に戻る
                break;
                default:
                    break;
            }
            KLog.funcOut(TAG, "dialogEvent");
        }
    };

    /**
     * TextViewから値の保存を行う。
     * サブクラスでのonSaveInstanceState()でTextViewから値の保存を行う場合に使用する。
     * @param viewId TextViewのID
     * @param dataName 保存名
     * @param saveInstanceState onSaveInstanceState(Bundle)の引数
     */
    protected void saveTextViewData(int viewId, String dataName, final Bundle saveInstanceState) {
        // インスタンスの状態をバンドルに保存する
        final TextView textView = (TextView) findViewById(viewId);
        // A missing view leaves the bundle untouched, so loadTextViewData later reads null and
        // changes nothing.
        if (textView != null) {
            final String textData = textView.getText().toString();
            saveInstanceState.putString(dataName, textData);
        }
    }

    /**
     * TextViewに値の読み込みを行う。
     * @param viewId TextViewのID
     * @param dataName 保存名
     * @param savedInstanceState onRestoreInstanceState(Bundle)の引数
     */
    protected void loadTextViewData(final int viewId, final String dataName,
            final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // 一時保存されたテキストがあれば再表示する
            final String textData = savedInstanceState.getString(dataName);
            final TextView textView = (TextView) findViewById(viewId);
            // Restored text is trimmed before display, so surrounding spaces are lost: a saved "
            // abc " comes back as "abc".
            if (textData != null && textView != null) {
                // スペースを除去する。
                final String dispText = textData.trim();
                // テキスト表示する。
                textView.setText(dispText);
            }
        }
    }

    /**
     * SpinnerのSelectionを保存する。
     * サブクラスでのonSaveInstanceState()でSpinnerの選択値を保存する場合に使用する。
     * @param viewId Spinnerのview ID
     * @param dataName 保存名
     * @param saveInstanceState onSaveInstanceState(Bundle)の引数
     */
    protected void saveSpinnerData(int viewId, String dataName,
            Bundle saveInstanceState) {
        // インスタンスの状態をバンドルに保存する
        Spinner spr = (Spinner) findViewById(viewId);
        if (spr != null) {
            // getSelectedItemPosition returns -1 (INVALID_POSITION) when nothing is selected, and
            // that value is saved as is.
            final int selection = spr.getSelectedItemPosition();
            saveInstanceState.putInt(dataName, selection);
        }
    }

    /**
     * SpinnerのSelectionを復元する。
     * @param viewId Spinnerのview ID
     * @param dataName 保存名
     * @param savedInstanceState onRestoreInstanceState(Bundle)の引数
     */
    protected void loadSpinnerData(final int viewId, final String dataName,
            final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // 一時保存された選択位置があれば復元する
            final int selection = savedInstanceState.getInt(dataName);
            final Spinner spr = (Spinner) findViewById(viewId);
            if (selection < 0 || spr == null) {
                return;
            }
            spr.setSelection(selection);
        }
    }

    @Override
    public void setContentView(int viewId) {
        // Every layout id a subclass sets is wrapped in the main layout. The requested layout is
        // inflated, appended to base_root and shown as content mode.
        super.setContentView(R.layout.main);
        showMainContentView();
        ViewSwitcher vs = (ViewSwitcher)findViewById(R.id.base_root);
        LayoutInflater inflater = getLayoutInflater();
        // With a null root, the inflated layout's own root layout_ attributes are not applied, and
        // addView gives it default layout parameters.
        vs.addView(inflater.inflate(viewId, null));
        // switchChildByIndex(2) shows the view just added only if base_root held exactly two
        // children before the add.
        setScreenMode(SCREEN_MODE_MAIN_CONTENTS);
    }

    protected void reCreateMainView() {
        // Reinstalls the bare main layout with no subclass content and leaves the screen mode
        // unchanged.
        super.setContentView(R.layout.main);
        showMainContentView();
    }

    private void showMainContentView() {
        ((RelativeLayout)findViewById(R.id.viewgroup)).setVisibility(View.VISIBLE);
    }

    /**
     * 画面のモードを変更
     * @param mode 変更先のモード
     */
    protected void setScreenMode(int mode) {
    	// Values outside 0 to 2 are ignored. base_root must exist, because the result of
    	// findViewById is used without a null check.
    	if ((mode == SCREEN_MODE_LOADING)
    			|| (mode == SCREEN_MODE_CONNECTION_ERROR)
    			|| (mode == SCREEN_MODE_MAIN_CONTENTS)) {
            ((ViewSwitcher)findViewById(R.id.base_root)).switchChildByIndex(mode);
        }
    }

    /**
     * 外部アプリを起動した場合のレスポンス処理
     * @param requestCode 要求コード
     * @param resultCode 結果コード
     * @param data Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

   /**
    * Delegates to the one-argument onActivityResult inherited from the superclass, not to the
    * three-argument override above.
    */
   protected void callOnActivityResult(Intent intent) {
        onActivityResult(intent);
    }

   /**
    * 横画面→縦画面に変更された場合、新しいインスタンスを返す
    * @return 新しいインスタンス。変更がない場合は自身
    */
   public ActivityCore getNewActivity() {
       ActivityCore act = this;
       // observer comes from the superclass. When it is set, the activity it reports replaces this
       // one; otherwise this instance is returned.
       if ( observer != null ) {
           act = (ActivityCore) observer.getNewActivity();
       }
       return act;
   }

    /**
     * au ID利用のための情報を受け付ける画面の表示
     * @param auOneId au one ID
     */
    protected void showSetAuoneIdConfirmDialog(String auOneId, boolean isProgress, boolean isSilent) {
        // The plain variant passes no parent callback and no dialog parameter.
        showSetAuoneIdConfirmDialog(null, null, auOneId, isProgress, isSilent);
    }

    protected void showSetAuoneIdAuthErrorDialog(String auOneId, boolean isProgress, boolean isSilent) {
        // The auth-error variant passes a DialogParameterForAttatchApp built with true, and no
        // parent callback.
        showSetAuoneIdConfirmDialog(null, new DialogAtatchApp.DialogParameterForAttatchApp(true), auOneId, isProgress, isSilent);

    }

    protected void showSetAuoneIdConfirmDialog(DialogCallback rootCallback,
            DialogParameter param, String auOneId, final boolean isProgress, final boolean isSilent) {
        // Stored for a single notification through finishSetAuoneId. A later call overwrites a
        // callback that has not been notified yet.
        rootCallBackForSetAuoneId = rootCallback;
        // The MASH_UP choice continues into showSetAuoneIdDialog with the same id and flags;
        // cancel reports back to the parent.
        dialogManager.showDialog(DialogType.OPEN_ATTATCH_APP,
                (new DialogCallbackForSetAuoneIdConfirm(auOneId, isProgress, isSilent)), param);
    }

    /**
     *
     * @param mId auOne ID
     * @param isProgress
     * @param isSilent
     */
    protected void showSetAuoneIdDialog(DialogCallback rootCallback,
            final String mId, final boolean isProgress, final boolean isSilent) {
        // Stores the parent callback before branching, so that every path which calls
        // finishSetAuoneId reaches it.
        rootCallBackForSetAuoneId = rootCallback;
        showSetAuoneIdDialog(mId, isProgress, isSilent);
    }

    protected void showCompleteDialog(DialogCallback callback) {
        DialogComplete.DialogParameterForComplete param = new DialogComplete.DialogParameterForComplete();
        // The title and message follow isChangeAuOneId, which the confirm step set when an ID was
        // already stored.
        if (isChangeAuOneId) {
            param.setTitle(getString(R.string.dig_title_auone_id_changing));
            param.setMessage(getString(R.string.dig_message_changed_au_one_id));
            // 端末に登録されている種別を取得
            ProtectedDataManager.getInstance().getDeviceAuthType(getApplicationContext());
        } else {
            param.setTitle(getString(R.string.dig_title_auone_id_registering));
            param.setMessage(getString(R.string.dig_message_register_au_one_id));
        }
        dialogManager.showDialog(DialogType.COMPLETE, callback, param);

		// After the dialog is requested, an explicit broadcast with action update_app_count and
		// appCount 0 is sent to CustomRadioButton.CountReceiver.
		Intent intent = new Intent(this, CustomRadioButton.CountReceiver.class);
		intent.setAction("update_app_count");
		intent.putExtra("appCount", 0);
		sendBroadcast(intent);
    }

    protected void showCocoaCannotAuthErrorDialog(DialogCallback cocoaCannotAuthErrorHandler){

        // エラーコード作成
        TelegramException tex = new TelegramException();
        // The error dialog reads its content from this exception object, here built locally with
        // server code 536 and not taken from a real server reply.
        tex.serverResultCode = 536;
        DialogParameter param = new DialogParameter();
        param.put("KEY_EXCEPTION", tex);
        dialogManager.showDialog(DialogType.ERROR, cocoaCannotAuthErrorHandler, param);
    }

    protected void showAuthErrorDialog(DialogCallback callback) {
        // Wrapped so that the finish choice opens the captcha page before the caller hears about
        // it.
        dialogManager.showDialog(DialogType.AUTH_ERROR,
                (new DialogCallbackForAuthError(callback)), null);
    }

    protected void showIdLimitOverDialog(DialogCallback callback) {
        dialogManager.showDialog(DialogType.ID_LIMIT_OVER, callback, null);
    }

    protected void showDeisyLockError(DialogCallback callback) {
        DialogYesOnlyMessage.DialogParameterForYesOnlyMessage param = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
        param.setTitle(getString(R.string.dlg_deisy_lock_title));
        param.setMessage(getString(R.string.dlg_deisy_lock_message));
        dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, callback, param);
    }

    public void showSetAuoneIdDialog(final String mId,
            final boolean isProgress, final boolean isSilent) {
        final ProtectedDataManager dataManager = ProtectedDataManager
                .getInstance();
        // The stored device auth type selects the path taken below.
        int type = dataManager.getDeviceAuthType(this);

        switch (type){
        case 0: // ASTアプリ未導入、かつ、保護データ未存在
            // Type 0 posts the entry dialog with an empty password, so it opens after the current
            // call returns. The parent is notified later, when the entry or confirm dialog ends.
            handler.post(new AuOneIdChangeDialogShower(mId, "", isProgress, isSilent));
            break;
        case 1: //データ連携アプリから受信した保護データ
            // Type 1 hands over to the attach screen and reports finish to the parent at once,
            // without waiting for that screen to close.
            dataManager.showDataAtatchApplication(this);
            finishSetAuoneId(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
            break;
        case 2: // ASTアプリから受信した保護データ
            try {
                // Three fallbacks in order: launch when isAstCoreEnabled is true, reload the token
                // in the background when accounts exist, otherwise show the attach screen. In
                // every case the parent hears finish immediately.
                if (AuOneTokenAccessWrapper.isAstCoreEnabled(this)) {
                    AuOneTokenAccessWrapper.startupAst(this, null);
                    finishSetAuoneId(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
                } else if (AuOneTokenAccessWrapper.getAccountCount(this) > 0) {
                    reloadAuOneToken();
                    finishSetAuoneId(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
                } else {
                    ProtectedDataManager.getInstance()
                            .showDataAtatchApplication(this);
                    finishSetAuoneId(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
                }
            } catch (RuntimePermissionException exp) {
                // When the token library lacks a runtime permission, finish is reported only after
                // the permission dialog answers, whatever the answer.
                new SelfPermissionChecker(
                        new SelfPermissionChecker.CheckCallback() {
                            @Override
                            public void onResult(boolean result) {
                                finishSetAuoneId(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH,
                                        null);
                            }
                        }).showPermissionNotGrantDialogApi(this);
            }
            break;
        // Any other type does nothing and leaves the parent callback pending.
        default:
            break;
        }
    }

    private void reloadAuOneToken() {
        // Fetches a token asynchronously with the CP key and secret. Both callbacks return early
        // when the activity is finishing, since they can arrive after it has closed.
        AuOneTokenAccessWrapper.getAuOneToken(this, new AuOneTokenAccessWrapper.AuOneTokenCallback() {
            @Override
            public void onSuccess(String auOneToken) {
                if (isFinishing()) {
                    return;
                }
                try{
                    boolean hasProtectedData = ProtectedDataManager
                            .getInstance().hasProtectedData(
                                    ActivityCore.this);
                    // Device info is reloaded only when protected data exists.
                    if (hasProtectedData) {
                        deviceInfoWrapper.loadDeviceInfo();
                    }
                    DataManager dataMgr = DataManager.getInstance();
                    // Market auth is redone when there is no protected data, no stored market
                    // auth, or DataManager reports the token changed. Otherwise nothing further
                    // happens.
                    if (!hasProtectedData
                            || !marketAuthManager.hasMarketAuth()
                            || dataMgr.isChangedAuOneToken(getApplicationContext())) {
                        // The market auth is requested with a progress display and not in silent
                        // mode; success needs no extra handling here.
                        resetMarketAuth(ActivityCore.this, new MarketAuthManager.MarketAuthListener() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(LogicType logicType, int resultCode, LogicParameter param) {
                                // Result codes map to dialogs. Code 4 becomes a CriticalException
                                // through errorProcess, and 533 reopens the attach dialog in
                                // auth-error form with the id from getAuthErrorId. Codes 536, 534,
                                // 567 and 589 each show their own dialog, and any other code is
                                // ignored.
                                if (4 == resultCode) {
                                    errorProcess(new CriticalException());
                                } else if ( 533 == resultCode) {
                                    // 認証エラーダイアログ表示
                                    String auoneId = getAuthErrorId(logicType, param);
                                    showSetAuoneIdAuthErrorDialog(
                                            auoneId, true, false);
                                } else if ( 536 == resultCode ) {
                                    showCocoaCannotAuthErrorDialog(null);
                                } else if ( 534 == resultCode ) {
                                    // cocoa不可・利用停止（画像コード入力へ）エラーダイアログ表示
                                    showAuthErrorDialog(null);
                                } else if ( 567 == resultCode ) {
                                    showIdLimitOverDialog(null);
                                } else if ( 589 == resultCode ) {
                                    showDeisyLockError(null);
                                }
                            }
                        }, true, false);
                    }
                } catch (CriticalException e) {
                    errorProcess(e);
                }
            }

            @Override
            public void onError(int errorCode) {
                if (isFinishing()) {
                    return;
                }
                // 実行時パーミッション未許可
                if (errorCode == 6) {
                    // Only error code 6 is handled, by showing the permission-not-granted dialog
                    // and ignoring its result. Other codes are dropped.
                    new SelfPermissionChecker(
                            new SelfPermissionChecker.CheckCallback() {
                                @Override
                                public void onResult(boolean result) {
                                }
                            }).showPermissionNotGrantDialogApi(
                                    ActivityCore.this);
                }
            }
        }, DataAccessor.getCpKey(this), DataAccessor.getCpSecret(this), true, false);
    }

    /**
     * AUone ID 連携の終了を通知
     */
    protected void finishSetAuoneId(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
        // Cleared after the first notification, so a repeated call, such as a later cancel, does
        // nothing until a new parent callback is stored.
        if ( rootCallBackForSetAuoneId != null ) {
            rootCallBackForSetAuoneId.dialogEvent(urge, param);
            rootCallBackForSetAuoneId = null; // 通知済みであることを記録するためクリア
        }
    }

    /**
     * 二段階認証の開始
     * @param auOneId
     * @param password
     * @param isGetMarketAuthSilent
     */
    protected void startTwoStepCertification(String auOneId, String password, boolean isGetMarketAuthSilent) {
        // A new manager is created per call and shares this activity's LogicManager and
        // MarketAuthManager.
        TwoStepCertificationManager manager
            = new TwoStepCertificationManager(this, logicManager, marketAuthManager);

        manager.setListener(mTwoStepListener);
        manager.setLayoutListener(mTwoStepLayoutListener);
        manager.setIsSilent(isGetMarketAuthSilent);
        // The silent flag for getting market auth comes from the argument, while the flag passed
        // to start comes from isTwoStepCertificationSilent, which is false unless overridden.
        manager.start(auOneId, password, isTwoStepCertificationSilent());
    }

    public TwoStepCertificationManager.TwoStepCertificationLayoutListener getTwoStepLayoutListener() {
        return mTwoStepLayoutListener;
    }

    protected void showChangeIdDialog(String auOneId, String auOnePw, boolean isProgress, boolean isSilent) {
        // The dialog opens editable with the given values. On continue, the same parameter object
        // is reused read-only for the confirm step.
        DialogChangeAuOneId.DialogParameterForChangeAuOneId param = new DialogChangeAuOneId.DialogParameterForChangeAuOneId();
        param.setAuOneId(auOneId);
        param.setAuOnePassword(auOnePw);
        param.setEditable(true);

        dialogManager.showDialog(DialogType.AU_ONE_ID_SETTING,
                (new DialogCallbackForChangeIdEnter(isProgress, isSilent)), param);
    }

    // 利用許可の実行
    public void resetMarketAuth(Context context, MarketAuthManager.MarketAuthListener marketAuthListener,
            boolean isProgress, boolean isSilent) {
        ProtectedDataManager dataManager = ProtectedDataManager.getInstance();
        // Credentials come from ProtectedDataManager, not from the values entered in the dialogs.
        // The context argument goes only to loadMarketAuth, while the id lookup uses this
        // activity.
        String auOneId = dataManager.getAliasAuOneId(this);
        String passWord = dataManager.getAuOnePassword();
        LogicParameter param = marketAuthManager.createGetMarketAuthParam(auOneId, passWord, isSilent);
        marketAuthManager.loadMarketAuth(context, marketAuthListener, logicManager, param, isProgress);
    }

    protected String getAuthErrorId(LogicType logicType, LogicParameter param) {
        ProtectedDataManager dataManager = ProtectedDataManager.getInstance();
        // With the safety box in use, the stored alias id is returned for the five auth-related
        // types. Otherwise the GET and POST market-auth types read the id from the parameter under
        // auoneid. GET_RESOLVE_URL, any other type and a null type all give null. Example: a
        // POST_MARKET_AUTH failure outside the safety box returns param.get("auoneid").
        if ( dataManager.usesSafetyBox(this) ) {
            // 連携でログイン中
            if ( (LogicType.GET_MARKET_AUTH == logicType)
                    || (LogicType.GET_MARKET_AUTH_ON_DISP == logicType)
                    || (LogicType.POST_MARKET_AUTH ==  logicType)
                    || (LogicType.POST_MARKET_AUTH_ON_DISP ==  logicType)
                    || (LogicType.GET_RESOLVE_URL ==  logicType) ) {
                return dataManager.getAliasAuOneId(this);
            } // if: Logictype
        } else {
            // 個別管理でログイン中
            if ( (LogicType.GET_MARKET_AUTH == logicType)
                    || (LogicType.GET_MARKET_AUTH_ON_DISP == logicType) ) {
                return (String) param.get("auoneid");
            } else if ( (LogicType.POST_MARKET_AUTH == logicType)
                    || (LogicType.POST_MARKET_AUTH_ON_DISP == logicType) ) {
                return (String) param.get("auoneid");
            } // if: Logictype
        }
        return null;
    }

    /**
     * 各Activityのログ設定画面を起動する。
     */
    public void showLogSettingDialog(){
    	// Only ActivityBase subclasses have a log setting screen; for any other subclass this does
    	// nothing.
    	if(this instanceof ActivityBase){
    		((ActivityBase)this).onClickLogSetting();
    	}
    }

    public DialogManagerBase getDialogManager() {
        return dialogManager;
    }


    public MarketAuthManager getMarketAuthManager() {
        return marketAuthManager;
    }

    /**
     * 中断していたロジックを再開する。<br>
     * ダイアログを再表示し、継続中のダイアログがなければロジックのキューを開始する。
     */
    protected void startResumeLogic() {
    	// Returns quietly once onDestroy has cleared the managers.
    	if (logicManager == null || dialogManager == null) {
    		return;
    	}
        logicManager.isSuspenedNow = false;
        dialogManager.reOpen();
        // The queue is started and retried only when no dialog is continuing, so logic waiting
        // behind an open dialog stays paused.
        if (!dialogManager.continueable()) {
        	logicManager.startQueue();
        	logicManager.retryQueue();
        }
    }

    /**
     * Default is non-silent; a subclass overrides this to start the certification silently.
     */
    protected boolean isTwoStepCertificationSilent() {
    	return false;
    }

    /**
     * onResume時にstartResumeLogic()を呼び出すかどうか。<br>
     * 呼び出さない場合は、サブクラスでfalseを返すこと。
     */
    protected boolean isStartResumeLogic() {
    	// Default true; onResume then calls startResumeLogic after a pause.
    	return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 二段階認証表示中は戻るキーを処理しない
        if (keyCode == KeyEvent.KEYCODE_BACK && DataManager.getInstance().isTwoStepCertificationVisible()) {
            KLog.d("\u4e8c\u6bb5\u968e\u8a8d\u8a3c",
                    "\u4e8c\u6bb5\u968e\u8a8d\u8a3c\u8868\u793a\u4e2d\u306e\u305f\u3081\u3001\u89aa\u753b\u9762\u306e\u623b\u308b\u30ad\u30fc\u62bc\u4e0b\u51e6\u7406\u3092\u30b9\u30ad\u30c3\u30d7\u3057\u307e\u3059\u3002");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * auOneID発行のためのダイアログ表示処理を実行するクラス
     *
     */
	protected class AuOneIdChangeDialogShower implements Runnable {

	    private String id = null;
	    private String pw = null;
	    private boolean progressMode = false;
	    private boolean silentMode = false;

	    /**
	     * Captures the values so the entry dialog can be shown later from a handler post, outside
	     * the callback that requested it.
	     */
	    public AuOneIdChangeDialogShower(String Id, String Pw, boolean isProgress, boolean isSilent){
	        id = Id;
	        pw = Pw;
	        progressMode = isProgress;
	        silentMode = isSilent;
	    }
        @Override
        public void run() {
            showChangeIdDialog(id, pw, progressMode, silentMode);
        }
    }

	/**
	 * Handles the editable entry step: cancel tells the parent, and continue posts the read-only
	 * confirm step.
	 */
	private class DialogCallbackForChangeIdEnter implements DialogCallback {
	    private boolean mProgressMode = false;
	    private boolean mSilentMode = false;

	    public DialogCallbackForChangeIdEnter(boolean isProgress, boolean isSilent) {
	        mProgressMode = isProgress;
	        mSilentMode = isSilent;
	    }
        @Override
        public void dialogEvent(DIALOG_URGE urge, final DialogParameter param) {
            switch (urge) {
            case DIALOG_URGE_CANCEL:
                finishSetAuoneId(DIALOG_URGE.DIALOG_URGE_CANCEL, param);
                break;
            case DIALOG_URGE_CONTINUE:
                // Stored in runnable so onDestroy can remove it if it is still pending. The cast
                // assumes the entry dialog returned a DialogParameterForChangeAuOneId.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        DialogChangeAuOneId.DialogParameterForChangeAuOneId parm = (DialogChangeAuOneId.DialogParameterForChangeAuOneId) param;
                        showChangeIdConfirmDialog(parm);
                    }};
                    handler.post(runnable);
                break;
            default:
                break;
            }
        }

        private void showChangeIdConfirmDialog(DialogChangeAuOneId.DialogParameterForChangeAuOneId param) {
            // Flips the same object the entry dialog filled, so the confirm dialog shows the
            // entered values without letting them be edited.
            param.setEditable(false);
            dialogManager.showDialog(DialogType.AU_ONE_ID_SETTING,
                    (new DialogCallbackForChangeIdConfirm(mProgressMode, mSilentMode)), param);
        }
	}

    public class DialogCallbackForChangeIdConfirm implements DialogCallback {

        private boolean mProgressMode = false;
        private boolean mSilentMode = false;
        String TAG_CLASS = "DialogCallbackForChangeIdConfirm";

        public DialogCallbackForChangeIdConfirm(boolean isProgress, boolean isSilent) {
            mProgressMode = isProgress;
            mSilentMode = isSilent;
        }

        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
            String id = null;
            String pw = null;
            // The id and password come from the typed change-ID parameter, or from a generic
            // parameter under auoneid and password. A null parameter goes to errorProcess, which
            // ends in a dialog that finishes the activity.
            if (param instanceof DialogChangeAuOneId.DialogParameterForChangeAuOneId) {
                final DialogChangeAuOneId.DialogParameterForChangeAuOneId parm = (DialogChangeAuOneId.DialogParameterForChangeAuOneId) param;
                id = parm.getAuOneId();
                pw = parm.getAuOnePassword();
            } else if (param != null) {
                id = (String) param.get("auoneid");
                pw = (String) param.get("password");
            } else {
                errorProcess(new IllegalStateException("No parameters required."));
                return ;
            }
            switch (urge) {
            case DIALOG_URGE_CONTINUE:
                // The entered values are kept in mNewId and mNewPw before certification starts.
                // Example: if the stored id is empty, isChangeAuOneId stays as it was, and the
                // complete dialog later uses the registration wording.
                mNewId = id;
                mNewPw = pw;
                ProtectedDataManager mgr = ProtectedDataManager.getInstance();
                String oldId = mgr.getAuOneId();
                if (oldId != null && oldId.length() > 0) {
                    // auOne IDの変更
                    isChangeAuOneId = true;
                }
                // The suspended flag is cleared before the certification queues its work on this
                // activity's LogicManager.
                logicManager.isSuspenedNow = false;
                startTwoStepCertification(id, pw, mSilentMode);
                break;
            case DIALOG_URGE_CANCEL:
                // Cancelling at confirm returns to the entry dialog with the id kept and the
                // password emptied.
                showSetAuoneIdDialogAgain(id);
                break;
            default:
                break;
            }
        } // dialogEvent(DIALOG_URGE, DialogParameter)

        public void showSetAuoneIdDialogAgain(final String id) {
            // Posted so the entry dialog opens after this confirm callback has returned.
            handler.post(new AuOneIdChangeDialogShower(id, "", mProgressMode, mSilentMode));
        }

    } // class DialogCallbackForChangeIdConfirm


    public class DialogCallbackForSetAuoneIdConfirm implements DialogCallback {

        private String mId;
        private boolean mProgressMode = false;
        private boolean mSilentMode = false;

        public DialogCallbackForSetAuoneIdConfirm(String id, boolean isProgress, boolean isSilent) {
            mId = id;
            mProgressMode = isProgress;
            mSilentMode = isSilent;
        }

        @Override
        public void dialogEvent(DIALOG_URGE event, final DialogParameter param) {
            switch (event) {
            case DIALOG_URGE_MASH_UP:
                // MASH_UP continues into the device-auth-type branching with the id and flags
                // captured at construction.
                showSetAuoneIdDialog(mId, mProgressMode, mSilentMode);
                break;
            case DIALOG_URGE_CANCEL:
                // Cancel ends the flow and notifies the stored parent callback once.
                finishSetAuoneId(DIALOG_URGE.DIALOG_URGE_CANCEL, param);
                break;
            default:
                break;
            }
        } // dialogEvent(DIALOG_URGE, DialogParameter)

    } // class DialogCallbackForSetAuoneIdConfirm

	protected class DialogCallbackForAuthError implements DialogCallback {
        private DialogCallback mCallback;
        public DialogCallbackForAuthError(DialogCallback callback) {
            mCallback = callback;
        }

        @Override
        public void dialogEvent(DIALOG_URGE event, DialogParameter param) {
            switch (event) {
            case DIALOG_URGE_FINISH:
                // On finish, the captcha URL from DataManager is opened with ACTION_VIEW in a new
                // task.
                String urlStr = DataManager.getInstance().getCaptchaAuthUrl();
                Uri uri = Uri.parse(urlStr);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            default:
                break;
            }
            // The wrapped callback, when one was given, always receives CANCEL, whatever urge the
            // dialog sent.
            if ( mCallback != null ) {
                mCallback.dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, param);
            }
        }
    }
}
