/*
 * Password entry form for a payment. It shows details from a PasswordInfo, enables OK only while
 * the password is non-empty and picks the OK background by Mode. OK and cancel clicks go to the
 * listener set through setOnClickListener. Clicks on the two explanation links open an in-place
 * WebView overlay with the URL taken from PasswordInfo. canGoback lets the host route a back
 * action to that overlay. setPasswordInfo and setError both redraw through updateInfo.
 */
package com.lanretix.market.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.util.KTextUtil;
import com.lanretix.market.util.KWebUtil;
import com.lanretix.market.xml.XPasswordInfo;
import com.lanretix.market.xml.XPurchase;

public class PasswordAuthView extends FrameLayout implements android.view.View.OnClickListener {
    private ScrollView mPwAuthView = null;
    private TextView mErrorTextView = null;
    private TextView mAuIdView = null;
    private TextView mServiceNameView = null;
    private TextView mAmountView = null;
    private TextView mShopName = null;
    private TextView mBillingView = null;
    private TextView mPasswordTypeView = null;
    private TextView mPasswordView = null;
    private Button mCancelButton = null;
    private Button mOkButton = null;
    private TextView mDescriptionView = null;
    private TextView mPwExplanationView = null;
    private TextView mUseExplanationView = null;
    private WebView mWebView = null;
    /**
     * Outer listener to which OK and cancel clicks are forwarded.
     */
    private View.OnClickListener mClickListener = null;

    private PasswordInfo mPasswordInfo = null;
    /**
     * Chooses between the error text and the description in updateInfo.
     */
    private boolean mIsError = false;
    /**
     * setupViews runs in the constructor, before setMode can be called, so the initial OK
     * background always comes from PURCHASE.
     */
    private Mode mMode = Mode.PURCHASE;

    /**
     * These constants equal the layout ids, so onClick and the host can compare them with
     * View.getId().
     */
    public static final int BUTTON_CANCEL = R.id.pw_auth_cancel;
    public static final int BUTTON_OK = R.id.pw_auth_ok;
    public static final int LINK_PW_EXPLANATION = R.id.pw_auth_note_on_pw;
    public static final int LINK_USE_EXPLANATION = R.id.pw_auth_note_of_payment;

    public enum Mode {
        PURCHASE, // 購入
        UNSUBSCRIBE // 解約
    }

    public static class PasswordInfo {
        public enum PwKbn {
            AU_ID_PW("01"),
            PIN("02"),
            SECURITY_PW("03");

            private final String mValue;

            PwKbn(String aValue) {
                mValue = aValue;
            }

            public String getValue() {
                return mValue;
            }

            /**
             * Returns null for an unknown or null code, for example "02" gives PIN and "04" gives
             * null.
             */
            public static PwKbn getKbn(String aValue) {
                for (PwKbn kbn : PwKbn.values()) {
                    if (kbn.getValue().equals(aValue))
                        return kbn;
                }
                return null;
            }
        }

        public PwKbn mKbn;
        public String mAliasId;
        public String mServiceName;
        public String mAmount;
        public String mMemberName;
        public String mChargeTo;
        public String mPwExplanationUrl;
        public String mUseExplanationUrl;
        public String mPrice;

        /**
         * Throws on null input. mKbn may still be null, and every field except the alias id is
         * URL-decoded.
         */
        public PasswordInfo(XPasswordInfo aData) {
            if (aData == null)
                throw new NullPointerException();
            mKbn = PwKbn.getKbn(aData.password_kbn);
            mAliasId = aData.alias_auone_id;
            mServiceName = XPurchase.urlDecoder(aData.service_name);
            mAmount = XPurchase.urlDecoder(aData.amount);
            mMemberName = XPurchase.urlDecoder(aData.member_name);
            mChargeTo = XPurchase.urlDecoder(aData.charge_to);
            mPwExplanationUrl = XPurchase.urlDecoder(aData.password_explanation);
            mUseExplanationUrl = XPurchase.urlDecoder(aData.use_explanation);
            mPrice = XPurchase.urlDecoder(aData.price);
        }
    }

    public PasswordAuthView(Context aContext) {
        super(aContext);
        // Inflates the layout into this view before setupViews looks up its children.
        inflate(aContext, R.layout.pw_auth, this);

        setupViews();
    }

    public PasswordAuthView(Context aContext, AttributeSet aAttr) {
        super(aContext, aAttr);
        inflate(aContext, R.layout.pw_auth, this);

        setupViews();
    }

    private void setupViews() {
        mPwAuthView = (ScrollView) findViewById(R.id.pw_auth);
        mErrorTextView = (TextView) findViewById(R.id.pw_auth_error_text);
        mAuIdView = (TextView) findViewById(R.id.pw_auth_auid);
        mServiceNameView = (TextView) findViewById(R.id.pw_auth_service_name);
        mAmountView = (TextView) findViewById(R.id.pw_auth_price);
        mShopName = (TextView) findViewById(R.id.pw_auth_shop_name);
        mBillingView = (TextView) findViewById(R.id.pw_auth_billing);
        mPasswordTypeView = (TextView) findViewById(R.id.pw_auth_pw_text);
        mPasswordView = (TextView) findViewById(R.id.pw_auth_password);
        mCancelButton = (Button) findViewById(R.id.pw_auth_cancel);
        mOkButton = (Button) findViewById(R.id.pw_auth_ok);
        mDescriptionView = (TextView) findViewById(R.id.pw_auth_description);
        mPwExplanationView = (TextView) findViewById(R.id.pw_auth_note_on_pw);
        mUseExplanationView = (TextView) findViewById(R.id.pw_auth_note_of_payment);

        // ボタンの登録
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mPwExplanationView.setOnClickListener(this);
        mUseExplanationView.setOnClickListener(this);

        // パスワード入力
        mPasswordView.addTextChangedListener(mWatcher);

        switch (mMode) {
            case PURCHASE:
                mOkButton.setBackgroundResource(R.drawable.pw_auth_buy);
                break;
            case UNSUBSCRIBE:
                mOkButton.setBackgroundResource(R.drawable.pw_auth_ok);
                break;
            default:
                break;
        }
        reset();
    }

    public void reset() {
        // 最初のパスワード入力
        mOkButton.setEnabled(!TextUtils.isEmpty(mPasswordView.getText()));
        mPasswordView.setText("");
        // 表示中のWebViewを閉じる
        dismissWebView();

        // すべてをクリアし、スクロールも戻す
        mPwAuthView.fullScroll(FOCUS_UP);
    }

    public void updateInfo() {
        mErrorTextView.setVisibility(mIsError ? VISIBLE : GONE);
        mDescriptionView.setVisibility(mIsError ? GONE : VISIBLE);
        if (mPasswordInfo != null) {
            // For an unknown password code, the error, type and description texts stay as they
            // were.
            if (mPasswordInfo.mKbn != null) {
                int error_text_id = 0;
                int button_text_id = 0;
                int description_id = 0;
                switch (mPasswordInfo.mKbn) {
                    case AU_ID_PW:
                        error_text_id = R.string.pw_auth_error_text_au_id_pw;
                        button_text_id = R.string.pw_auth_au_id_pw;
                        description_id = R.string.pw_auth_description_au_id_pw;
                        break;
                    case PIN:
                        error_text_id = R.string.pw_auth_error_text_pin;
                        button_text_id = R.string.pw_auth_pin;
                        description_id = R.string.pw_auth_description_pin;
                        break;
                    case SECURITY_PW:
                        error_text_id = R.string.pw_auth_error_text_security_pw;
                        button_text_id = R.string.pw_auth_security_pw;
                        description_id = R.string.pw_auth_description_security_pw;
                        break;
                }
                mErrorTextView.setText(error_text_id);
                mPasswordTypeView.setText(button_text_id);
                mDescriptionView.setText(description_id);
            }
            mAuIdView.setText(KTextUtil.getDispAliasAuId(mPasswordInfo.mAliasId));
            mServiceNameView.setText(mPasswordInfo.mServiceName);
            // The price is formatted with KStringUtil.amountComma and goes in as the first format
            // argument, with the amount as the second.
            mAmountView.setText(getContext().getString(R.string.pw_auth_price_include_tax,
                    KStringUtil.amountComma(mPasswordInfo.mPrice), mPasswordInfo.mAmount));
            mShopName.setText(mPasswordInfo.mMemberName);
            mBillingView.setText(mPasswordInfo.mChargeTo);
        }
    }

    /**
     * A null value only updates the error and description visibility.
     */
    public void setPasswordInfo(PasswordInfo aPasswordInfo) {
        mPasswordInfo = aPasswordInfo;
        updateInfo();
    }

    public PasswordInfo getPasswordInfo() {
        return mPasswordInfo;
    }

    public void setError(boolean aError) {
        mIsError = aError;
        updateInfo();
    }

    public void setMode(Mode aMode) {
        mMode = aMode;
        if (mOkButton != null) {
            switch (mMode) {
                case PURCHASE:
                    mOkButton.setBackgroundResource(R.drawable.pw_auth_buy);
                    break;
                case UNSUBSCRIBE:
                    mOkButton.setBackgroundResource(R.drawable.pw_auth_ok);
                    break;
                default:
                    break;
            }
        }
    }

    public String getPassword() {
        return mPasswordView.getText().toString();
    }

    @Override
    public void setOnClickListener(View.OnClickListener aListener) {
        // Keeps the listener so that onClick can forward button clicks, while super still receives
        // clicks on the frame itself.
        super.setOnClickListener(aListener);
        mClickListener = aListener;
    }

    @Override
    public void onClick(View aView) {
        switch (aView.getId()) {
            case LINK_PW_EXPLANATION:
            case LINK_USE_EXPLANATION:
                startBrowser(aView.getId());
                break;
            default:
                // Skipping this view itself prevents onClick from calling itself endlessly.
                if (mClickListener != null && mClickListener != this)
                    mClickListener.onClick(aView);
                break;
        }
    }

    /***********************************
     * WebView
     **********************************/

    private void setupWebView(WebView aWebView) {
        // Turns JavaScript on but blocks scripts from opening windows, and turns off saved
        // passwords, saved form data, zoom and caching.
        WebSettings settings = aWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * Does nothing without PasswordInfo, for an id other than the two links, or for an empty URL.
     */
    public void startBrowser(int aButtonId) {
        if (mPasswordInfo == null)
            return;
        String url = "";
        switch (aButtonId) {
            case PasswordAuthView.LINK_PW_EXPLANATION:
                url = mPasswordInfo.mPwExplanationUrl;
                break;
            case PasswordAuthView.LINK_USE_EXPLANATION:
                url = mPasswordInfo.mUseExplanationUrl;
                break;
            default:
                return;
        }
        if (!TextUtils.isEmpty(url)) {
            showWebView(url);
        }
    }

    /**
     * Routes both the string and the WebResourceRequest versions of the callback to one helper.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {
            return shouldOverrideUrlLoadingProcessing(aView, aUrl);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView aView, WebResourceRequest aRequest) {
            return shouldOverrideUrlLoadingProcessing(aView, aRequest.getUrl().toString());
        }
        private boolean shouldOverrideUrlLoadingProcessing(WebView aView, String aUrl) {
            // Schemes that KWebUtil does not support go to an ACTION_VIEW intent.
            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity, and a missing
            // handler is only printed.
            if (!KWebUtil.isSupportedScheme(aUrl)) {
                // ブラウザへ
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                aView.loadUrl(aUrl);
            }
            // Always returns true, so the WebView never loads the URL by itself and every
            // navigation goes through this helper.
            return true;
        }
    };

    // パスワード文字長チェック
    private TextWatcher mWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String inputString = s.toString();
            if (null != mOkButton) {
                // OK is enabled for one or more characters, and an empty field disables it.
                mOkButton.setEnabled(inputString.length() == 0 ? false : true);
            }
        }
    };

    /**
     * Returns true when the overlay took the back action, either by going back in its history or
     * by closing it. Returns false when no overlay is open, so the host handles the action.
     */
    public boolean canGoback() {
        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                dismissWebView();
            }
            return true;
        }
        return false;
    }

    private void showWebView(String aUrl) {
        // Only one overlay can exist at a time, so a second link click is ignored while one is
        // open.
        if (mWebView != null)
            return;

        WebView wv = new WebView(getContext());

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        wv.setLayoutParams(params);

        wv.setWebViewClient(mWebViewClient);

        setupWebView(wv);

        wv.loadUrl(aUrl);

        // Added last, so it draws on top of the form inside this FrameLayout.
        addView(wv);
        wv.requestFocus();
        mWebView = wv;
    }

    private void dismissWebView() {
        if (mWebView == null)
            return;
        // The view is removed, its client cleared, and then it is destroyed.
        removeView(mWebView);
        mWebView.setWebViewClient(null);
        mWebView.destroy();
        // Clearing the field lets showWebView open a new overlay and makes canGoback return false.
        mWebView = null;
    }
}
