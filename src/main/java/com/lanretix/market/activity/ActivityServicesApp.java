/*
 * Lists the link apps a user can use for each of three payment categories, with one status
 * TextView per category. onCreateSafety inflates the layout, looks up the views in init, and then
 * getServices fills each category. Only the first category sends a request: a GET_LINK_APP_LIST
 * call queued on logicManager, whose callback shows an error, a no-service message, or one
 * clickable row per returned service. The other two categories are set straight to the service-end
 * text. A cancelled request with code 533 can start one market re-authentication, and
 * mMarketAuthListener then replays the queued request; timing checkpoints are logged until the
 * first list is drawn.
 */
package com.lanretix.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.PayServiceInfo;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramGetLinkAppList;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.KWebUtil;

import java.util.List;

/**
 * 月額サービスアプリ連携画面
 */
public class ActivityServicesApp extends ActivityBase {
    /**
     * Mode values for the link app list request; getEasyPaymentServices is the only caller of
     * setMode here, and it passes MODE_EASY_PAYMENT.
     */
    private static final String MODE_EASY_PAYMENT = "1";
    private static final String MODE_ALL_PAYMENT = "2";
    private static final String MODE_RECOVERY_ACTING = "3";
    /**
     * Intent extra read into mFromDialog in onCreateSafety; goBack writes the same flag into the
     * Intent it hands to finish.
     */
    public static final String KEY_FROM_LINK_DIALOG = "KEY_FROM_LINK_DIALOG";

    /**
     * Status views for the three categories, assigned in init; setMessage either writes a status
     * string into one of them or hides it.
     */
    private TextView mEasyPaymentTv = null;
    private TextView mAllPaymentTv = null;
    private TextView mRecoveryActingTv = null;
    /**
     * Created in onCreateSafety and set to null once viewCount reaches LOAD_DATA_MAX_COUNT, which
     * ends the timing log.
     */
    private TimingLogger mTimingLogger = null;
    /**
     * Static, so the count is shared by every instance of this screen in the process.
     * onCreateSafety resets it.
     */
    private static int viewCount = 0;

    /**
     * With the value 1, the first addServiceView call closes the log: viewCount goes from 0 to 1,
     * equals the limit, and the logger is ended.
     */
    private final int LOAD_DATA_MAX_COUNT = 1;

    /**
     * Chosen by each caller of setMessage; TYPE_NORMAL hides the view, and every other value sets
     * its text.
     */
    private enum VIEW_TYPE {
        TYPE_CONNECTING,
        TYPE_NORMAL,
        TYPE_NO_SERVICE,
        TYPE_ERROR,
        TYPE_SERVICE_END,
    }

	/**
	 * アクティビティの作成
	 */
    @Override
    protected void onCreateSafety( Bundle savedInstanceState ) throws AppException {

        // Started before anything else, so the layout, init and request checkpoints are all
        // measured from the moment the screen is created.
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger("月額サービス連携画面表示");
        // Reset because the counter is static and would otherwise carry over from an earlier
        // instance, ending the log early or never.
        viewCount = 0;

        // Must come before init, because the findViewById calls there only find views in this
        // layout.
        setContentView(R.layout.services_app);

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "レイアウト初期化");

        // Defaults to false when the launching Intent has no such extra.
        mFromDialog = getIntent().getBooleanExtra(KEY_FROM_LINK_DIALOG, false);
        init();

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "初期化");

        // Runs after init so the status views exist; setMessage silently skips null views, so
        // calling it earlier would show nothing.
        getServices();
    }

    /**
     * 初期化
     */
    private void init() {

        // Premium users get a different explanation text; otherwise the text from the layout is
        // kept.
        if ( DataManager.getInstance().getPremiumFlag() ) {
            // プレミアムの場合
            TextView t = (TextView)findViewById(R.id.services_app_explain_view);
            t.setText(R.string.services_app_explain_premium);
        }

        mEasyPaymentTv = (TextView)findViewById(R.id.easy_payment_message);
        mAllPaymentTv = (TextView)findViewById(R.id.all_payment_message);
        mRecoveryActingTv = (TextView)findViewById(R.id.recovery_acting_message);

        Button back_btn = (Button) findViewById(R.id.service_app_back);
        // The on-screen back button and the hardware back key both go through goBack, so the
        // dialog flag is returned either way.
        back_btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                }
        );
    }

    /**
     * キー押下処理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so the flag is returned; all other keys get the base class
        // handling.
        if ( KeyEvent.KEYCODE_BACK == keyCode ) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * @brief 前画面へ戻る
     * @return 常にtrueを返す
     */
    @Override
    protected boolean goBack() {
        // Builds the result Intent that carries mFromDialog back under KEY_FROM_LINK_DIALOG; the
        // method always reports the event as handled.
        Intent intent = new Intent();
        intent.putExtra(KEY_FROM_LINK_DIALOG, mFromDialog);
        finish(intent);
        return true;
    }

    /**
     * アクティビティの再開
     */
    @Override
    protected void onRestartSafety() throws AppException {
    }

    /**
     * アクティビティの停止
     */
    @Override
    protected void onStopSafety() {
    }

    /**
     * アクティビティの破棄
     */
    @Override
    protected void onDestroySafety() {
    }

    /**
     * サービス一覧取得
     */
    private void getServices(){
        // Each call first sets its own status view; only the first one queues a network request,
        // so the other two are filled at once.
        getEasyPaymentServices();  // ①かんたん決済可能な(連携)一覧
        getAllPaymentServices();   // ②まとめてAu支払い可能な(連携)一覧
        getRecoveryActingSerices();   // ③情報料回収代行可能な(連携)一覧

    }

    /**
     * Receives the result of the request queued in getEasyPaymentServices, and is also the
     * callback requeued for a retry after a 533 cancel.
     */
    private LogicCallback mEasyPaymentCallback = new LogicCallback() {
        @Override
        public void taskEndCallback(LogicType logic, LogicParameter result) throws AppException {

            KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "かんたん決済完了通知");

            // A null result leaves the "connecting" text in place.
            if( result == null ) return;
            // A non-empty error string wins over any service list and is shown as it is.
            String err = (String) result.get("KEY_ERROR");
            if (!TextUtils.isEmpty(err)) {
                setMessage(mEasyPaymentTv, VIEW_TYPE.TYPE_ERROR, err);
                return;
            }
            // An unchecked cast of the stored value; a null or empty list gives the no-service
            // message.
            List<PayServiceInfo> info = (List<PayServiceInfo>) result.get("KEY_SERVICES");
            if ((info != null) && (info.size() != 0)) {
                // Hides the status view before the rows are added, so only the list is shown.
                setMessage(mEasyPaymentTv, VIEW_TYPE.TYPE_NORMAL, null);
                LinearLayout linearLayoyut = (LinearLayout) findViewById(R.id.easy_payment_layout);
                addServiceView(linearLayoyut, info);
            } else {
                setMessage(mEasyPaymentTv, VIEW_TYPE.TYPE_NO_SERVICE, null);
            }
        }

        @Override
        public void taskCancelCallback(LogicType logic, LogicParameter exception) {
            // Passes this callback along, so that a 533 cancel can put the same callback into the
            // retry queue.
            commonTaskCancelCallback(logic, this, exception);
        }
	};

    /* マーケット認証リスナー */
    private MarketAuthManager.MarketAuthListener mMarketAuthListener = new MarketAuthManager.MarketAuthListener() {
        @Override
        public void onSuccess() {
            // Replays the request stored by setRetryQueue in commonTaskCancelCallback.
            logicManager.retryQueue();
        }

        @Override
        public void onError(LogicType logic, int logicResultCode,
                            LogicParameter exception) {
            // Drops any pending retry and clears the flag, so a later 533 may try
            // re-authentication again.
            logicManager.removeAllRetryQueue();
            isRetryMarketAuthError = false;
            // These four result codes close the screen; any other code shows the default error
            // text for the first category and service-end text for the other two.
            if((4 == logicResultCode)
                    || (536 == logicResultCode)
                    || (533 == logicResultCode)
                    || (534 == logicResultCode)){
                finish();
            }
            else {
                setMessage(mEasyPaymentTv, VIEW_TYPE.TYPE_ERROR, null);
                setMessage(mAllPaymentTv, VIEW_TYPE.TYPE_SERVICE_END, null);
                setMessage(mRecoveryActingTv, VIEW_TYPE.TYPE_SERVICE_END, null);
            }

        }
    };

    /** ブラウザ起動エラー時のコールバック */
    private DialogCallback startBrowserErrorCallback = new DialogCallback() {
        // Left empty, so nothing more happens after the browser error dialog.
        @Override
        public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
        }
    };

    // ①かんたん決済可能な(連携)一覧
    private void getEasyPaymentServices(){

        // Shown until mEasyPaymentCallback replaces it or hides the view.
        setMessage(mEasyPaymentTv, VIEW_TYPE.TYPE_CONNECTING, null);

        TelegramGetLinkAppList.LogicParameterForGetLinkAppList service = new TelegramGetLinkAppList.LogicParameterForGetLinkAppList();
        service.setMode(MODE_EASY_PAYMENT);
        // The request is queued first and then started; the callback runs when the request ends or
        // is cancelled.
        logicManager.setQueue(LogicType.GET_LINK_APP_LIST, mEasyPaymentCallback, service);
        logicManager.startQueue();

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "かんたん決済呼出し");
    }

    // ②まとめてAu支払い可能な(連携)一覧
    private void getAllPaymentServices(){
        // No request is sent for this category; the view gets the service-end text directly.
        setMessage(mAllPaymentTv, VIEW_TYPE.TYPE_SERVICE_END, null);

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "まとめてau支払い呼出し");
    }

    // ③情報料回収代行可能な(連携)一覧
    private void getRecoveryActingSerices(){
        setMessage(mRecoveryActingTv, VIEW_TYPE.TYPE_SERVICE_END, null);

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "情報料回収代行呼出し");
    }

    /**
     * Set once in onCreateSafety and read only by goBack.
     */
    private boolean mFromDialog = false;    // ダイアログから起動された場合

    /**
     * タスクキャンセルコールバック
     */
    private void commonTaskCancelCallback(LogicType logicType, LogicCallback logicCallback, LogicParameter logicParam) {

        // A null parameter, or any code other than 533, 534 and 536, changes nothing, so the view
        // keeps its "connecting" text.
        if( logicParam != null ) {

            // 認証エラー
            if( 533 == logicParam.getResultCode() ) {
                // The retry queue is emptied first, so at most the current failed request is
                // waiting to be replayed.
                logicManager.removeAllRetryQueue();
                // Allows one re-authentication per failure. A first 533 stores the request, sets
                // the flag and calls resetMarketAuth. onSuccess does not clear the flag, so if the
                // replayed request ends with 533 again, this check fails and the screen finishes.
                if( KStaticInfo.usesAst()&& !isRetryMarketAuthError ) {
                    logicManager.setRetryQueue(logicType, logicCallback, logicParam);
                    isRetryMarketAuthError = true;
                    resetMarketAuth(this, mMarketAuthListener, false, false);
                }
                else {
                    isRetryMarketAuthError = false;
                    finish();
                }
            }
            else if( 534 == logicParam.getResultCode() ) {
                // Code 534 shows the auth error dialog without a callback.
                showAuthErrorDialog(null);
            }
            else if (536 == logicParam.getResultCode()) {
                showCocoaCannotAuthErrorDialog(null);
            }
        }
    }

    /**
     * サービスの追加
     */
    private void addServiceView(LinearLayout linearLayout, List<PayServiceInfo> info) {
        // Adds one inflated service_item row per entry to the given layout, then logs the display
        // checkpoint and counts the completed load.
        LayoutInflater layoutInflater = getLayoutInflater();
        View add_view;
        int linevisiblith;
        boolean isTop = true;

        if ((info != null) && (info.size() != 0)) {
            for (PayServiceInfo serviceInfo : info) {
                // Inflated with no parent, so the row gets its size from the LayoutParams passed
                // to addView below.
                add_view = layoutInflater.inflate(R.layout.service_item, null);
                TextView aTextView = (TextView) add_view.findViewById(R.id.service_app_creator);
                TextView bTextView = (TextView) add_view.findViewById(R.id.service_app_service_name);
                // Made final so the click listener can capture it for this row.
                final String url = serviceInfo.getUrl();
                //アンダーライン付きリンクラベル
                Spanned link = ApiDifferencesUtil.htmlFromHtml("<a href=\"" + url + "\">" + serviceInfo.getServiceName() + "</a>");
                aTextView.setText(serviceInfo.getCreator());
                bTextView.setText(link);
                // A tap opens the row's URL through KWebUtil; startBrowserErrorCallback receives
                // the result if the browser cannot be started.
                bTextView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        KWebUtil.startActivityBrowser(ActivityServicesApp.this, url, startBrowserErrorCallback);
                    }
                });
                // Each row fills the width of the list and wraps its content in height.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                /* 先頭の項目のみ上余白なし */
                if (isTop) {
                    // The first row has no top margin and each later row has 15 pixels; three
                    // services give top margins of 0, 15 and 15.
                    linevisiblith = 0;
                    isTop = false;
                } else {
                    linevisiblith = 15;
                }

                //間隙を設定
                lp.topMargin = linevisiblith;
                linearLayout.addView(add_view, lp);

            }
            KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "画面表示");

            // Counts completed list loads toward LOAD_DATA_MAX_COUNT, at which point the timing
            // log is ended.
            ++viewCount;
            if (viewCount == LOAD_DATA_MAX_COUNT) {
                KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                mTimingLogger = null;
            }

        } else {
            // With no services there are no rows, but the checkpoint and the counter still
            // advance, so the log still ends.
            KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "画面表示");

            ++viewCount;
            if (viewCount == LOAD_DATA_MAX_COUNT) {
                KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
                mTimingLogger = null;
            }

        }

    }

    /**
     * メッセージをセットする
     */
    private void setMessage(TextView errorView, VIEW_TYPE type, String errorMessage) {
        // A null view is ignored, so calls made before init have no effect.
        if (errorView == null) return;

        switch (type) {
            case TYPE_CONNECTING: // 取得中...
                errorView.setText(getString(R.string.services_app_connecting));
                break;
            case TYPE_NO_SERVICE: // 無し
                errorView.setText(getString(R.string.services_app_has_no_service));
                break;
            case TYPE_ERROR:      // 取得エラーでした。
                // An empty or null message falls back to the default connect-error string; for
                // example, setMessage(view, TYPE_ERROR, null) shows services_app_connect_error.
                errorMessage = (TextUtils.isEmpty(errorMessage))
                        ? getString(R.string.services_app_connect_error)
                        : errorMessage;
                errorView.setText(errorMessage);
                break;
            case TYPE_SERVICE_END: //サービス終了
                errorView.setText(getString(R.string.services_app_service_end));
                break;
            case TYPE_NORMAL:     //正常
            default:
                // TYPE_NORMAL and any unlisted value hide the view instead of setting text; no
                // case here makes it visible again.
                errorView.setVisibility(View.GONE);
                break;
        }
    }

}
