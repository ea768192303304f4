/*
 * Shows the same three-category link app list as the screen opened from the link dialog, but
 * without timing logs and with no result Intent: the back button and back key just finish.
 * onCreateSafety inflates the layout, init looks up the three status views, and getServices fills
 * them. Only the first category queues a GET_LINK_APP_LIST request; the callback shows an error, a
 * no-service message or one row per service. A cancel with code 533 may store the request and
 * start one market re-authentication, whose listener replays it. Tapping a row opens the service
 * URL with a plain ACTION_VIEW Intent.
 */
package com.lanretix.market.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramGetLinkAppList;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KStaticInfo;

import java.util.List;

/**
 * 月額サービスアプリ連携画面
 */
public class ActivityServicesAppFromStartup extends ActivityBase {
    /**
     * Mode values for the link app list request; getEasyPaymentServices is the only caller of
     * setMode here, and it passes MODE_EASY_PAYMENT.
     */
    private static final String MODE_EASY_PAYMENT = "1";
    private static final String MODE_ALL_PAYMENT = "2";
    private static final String MODE_RECOVERY_ACTING = "3";

    /**
     * Status views for the three categories, assigned in init; setMessage writes status text into
     * them or hides them.
     */
    private TextView mEasyPaymentTv = null;
    private TextView mAllPaymentTv = null;
    private TextView mRecoveryActingTv = null;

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

        // Must run before init, because the findViewById lookups there search this layout.
        setContentView(R.layout.services_app);

        init();

        // Runs after init so the status views exist; setMessage skips null views.
        getServices();
    }

    /**
     * 初期化
     */
    private void init() {

        // Premium users get a different explanation text; otherwise the layout's text stays.
        if ( DataManager.getInstance().getPremiumFlag() ) {
            // プレミアムの場合
            TextView t = (TextView)findViewById(R.id.services_app_explain_view);
            t.setText(R.string.services_app_explain_premium);
        }

        mEasyPaymentTv = (TextView)findViewById(R.id.easy_payment_message);
        mAllPaymentTv = (TextView)findViewById(R.id.all_payment_message);
        mRecoveryActingTv = (TextView)findViewById(R.id.recovery_acting_message);

        Button back_btn = (Button) findViewById(R.id.service_app_back);
        // The back button simply finishes; unlike the other link screen, no result Intent or flag
        // is returned.
        back_btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
    }

    /**
     * キー押下処理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and finishes the screen; other keys go to the base class.
        if ( KeyEvent.KEYCODE_BACK == keyCode ) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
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
     * 画面再開処理
     */
    @Override
    protected void onResumeSafety() throws AppException {
    }

    /**
     * 画面停止処理
     */
    @Override
    protected void onPauseSafety() throws AppException {
    }

    /**
     * サービス一覧取得
     */
    private void getServices(){
        // Each call first sets its own status view; only the first one sends a request, so the
        // other two are final at once.
        getEasyPaymentServices();  // ①かんたん決済可能な(連携)一覧
        getAllPaymentServices();   // ②まとめてAu支払い可能な(連携)一覧
        getRecoveryActingSerices();   // ③情報料回収代行可能な(連携)一覧

    }

    /**
     * Receives the result of the request from getEasyPaymentServices, and is the callback requeued
     * when a 533 cancel is retried.
     */
    private LogicCallback mEasyPaymentCallback = new LogicCallback() {
        @Override
        public void taskEndCallback(LogicType logic, LogicParameter result) throws AppException {

            // A null result leaves the "connecting" text showing.
            if( result == null ) return;
            // A non-empty error string wins over any service list and is shown as it is.
            String err = (String) result.get("KEY_ERROR");
            if (!TextUtils.isEmpty(err)) {
                setMessage(mEasyPaymentTv, VIEW_TYPE.TYPE_ERROR, err);
                return;
            }
            // An unchecked cast; a null or empty list gives the no-service message.
            List<PayServiceInfo> info = (List<PayServiceInfo>) result.get("KEY_SERVICES");
            if ((info != null) && (info.size() != 0)) {
                // The status view is hidden before the rows are added, so only the list remains
                // visible.
                setMessage(mEasyPaymentTv, VIEW_TYPE.TYPE_NORMAL, null);
                LinearLayout linearLayoyut = (LinearLayout) findViewById(R.id.easy_payment_layout);
                addServiceView(linearLayoyut, info);
            } else {
                setMessage(mEasyPaymentTv, VIEW_TYPE.TYPE_NO_SERVICE, null);
            }
        }

        @Override
        public void taskCancelCallback(LogicType logic, LogicParameter exception) {
            // Passes this callback on so a 533 retry can requeue it with the same parameters.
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
            // Clears any pending retry and the retry flag, so a later 533 may attempt
            // re-authentication again.
            logicManager.removeAllRetryQueue();
            isRetryMarketAuthError = false;
            // Codes 4, 533, 534 and 536 all close the screen; any other code shows default error
            // text for the first category and service-end text for the rest.
            if(4 == logicResultCode) {
                finish();
            } else if( 533 == logicResultCode ) {
                finish();
            } else if( 534 == logicResultCode ){
                finish();
            } else if (536 == logicResultCode) {
                finish();
            } else {
                setMessage(mEasyPaymentTv, VIEW_TYPE.TYPE_ERROR, null);
                setMessage(mAllPaymentTv, VIEW_TYPE.TYPE_SERVICE_END, null);
                setMessage(mRecoveryActingTv, VIEW_TYPE.TYPE_SERVICE_END, null);
            }

        }
    };

    // ①かんたん決済可能な(連携)一覧
    private void getEasyPaymentServices(){

        // Shown until the callback replaces it or hides the view.
        setMessage(mEasyPaymentTv, VIEW_TYPE.TYPE_CONNECTING, null);

        TelegramGetLinkAppList.LogicParameterForGetLinkAppList service = new TelegramGetLinkAppList.LogicParameterForGetLinkAppList();
        service.setMode(MODE_EASY_PAYMENT);
        // Queued first, then started; the callback fires when the request ends or is cancelled.
        logicManager.setQueue(LogicType.GET_LINK_APP_LIST, mEasyPaymentCallback, service);
        logicManager.startQueue();

    }

    // ②まとめてAu支払い可能な(連携)一覧
    private void getAllPaymentServices(){
        // No request for this category; it gets service-end text directly.
        setMessage(mAllPaymentTv, VIEW_TYPE.TYPE_SERVICE_END, null);

    }

    // ③情報料回収代行可能な(連携)一覧
    private void getRecoveryActingSerices(){
        setMessage(mRecoveryActingTv, VIEW_TYPE.TYPE_SERVICE_END, null);

    }

    /**
     * タスクキャンセルコールバック
     */
    private void commonTaskCancelCallback(LogicType logicType, LogicCallback logicCallback, LogicParameter logicParam) {

        // A null parameter, or a code other than 533, 534 or 536, does nothing, so the view keeps
        // its "connecting" text.
        if( logicParam != null ) {

            // 認証エラー
            if( 533 == logicParam.getResultCode() ) {
                // The retry queue is emptied first, so only the current failed request can be
                // replayed.
                logicManager.removeAllRetryQueue();
                // Allows one re-authentication per failure. A first 533 stores the request, sets
                // the flag and calls resetMarketAuth. The listener's onSuccess leaves the flag
                // set, so a second 533 from the replayed request reaches the else branch and
                // finishes.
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
                // Code 534 shows the auth error dialog with no callback.
                showAuthErrorDialog(null);
            }
            else if (536 == logicParam.getResultCode()) {
                // Code 536 shows its own error dialog, also with no callback.
                showCocoaCannotAuthErrorDialog(null);
            }
        }
    }

    /**
     * サービスの追加
     */
    private void addServiceView(LinearLayout linearLayoyt, List<PayServiceInfo> info) {
        // Inflates one service_item row per entry and appends it to the given layout; it does
        // nothing for a null or empty list.
        LayoutInflater layoutInflater = getLayoutInflater();
        View add_view;

        int linevisiblith;
        boolean isTop = true;

        if ((info != null) && (info.size() != 0)) {
            for (PayServiceInfo serviceInfo : info) {
                // Inflated without a parent, so the row's size comes from the LayoutParams given
                // to addView.
                add_view = layoutInflater.inflate(R.layout.service_item, null);
                TextView aTextView = (TextView) add_view.findViewById(R.id.service_app_creator);
                TextView bTextView = (TextView) add_view.findViewById(R.id.service_app_service_name);
                // Final so the click listener below can capture this row's URL.
                final String url = serviceInfo.getUrl();
                //下划线
                Spanned link = ApiDifferencesUtil.htmlFromHtml("<a href=\"" + url + "\">" + serviceInfo.getServiceName() + "</a>");
                aTextView.setText(serviceInfo.getCreator());
                bTextView.setText(link);
                bTextView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the URL with whatever app handles ACTION_VIEW for it; no error
                        // callback is involved on this screen.
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                // Rows fill the list's width and wrap their content in height.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                if (isTop) {
                    // The first row has no top margin and later rows have 15 pixels, so two
                    // services give margins of 0 and 15.
                    linevisiblith = 0;
                    isTop = false;
                } else {
                    linevisiblith = 15;
                }

                //间隙
                lp.topMargin = linevisiblith;
                linearLayoyt.addView(add_view, lp);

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
                // example, setMessage(view, TYPE_ERROR, "") shows services_app_connect_error.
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
                // TYPE_NORMAL and any unlisted value hide the view; no case in this method makes
                // it visible again.
                errorView.setVisibility(View.GONE);
                break;
        }
    }

}
