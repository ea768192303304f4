/*
 * Shows a dialog that lists one or more apps' data-handling terms, either consent items or
 * privacy-policy summaries, and records the user's answer. showingDialog reads the lists and flags
 * from DialogParameterForConsent. It fills each entry's name and provider from the matching
 * ApplicationInfo and binds the entries to a ListView through ConsentAdapter. Worker threads
 * started there fetch icons and post adapter refreshes through mHandler. The grant button stays
 * disabled until the list has been scrolled to its last row. A grant or refusal is stored per app
 * ID under PREF_NAME and then reported through dialogEvent. Privacy-policy rows can open a detail
 * WebView, which is inserted into mLayout and closed again by the back key or the back text.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.Consent;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.PrivacyPolicyData;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.ui.ConsentFrameLayout;
import com.lanretix.market.util.KPreferenceUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Acts as its own button listener, so a single onClick handles the grant, refuse and close
 * buttons.
 */
public class DialogConsentList extends DialogBase implements DialogInterface.OnClickListener {

    //同意用SharedPreferenceのキー
    private static final String AGREE = "agree";
    //同意用SharedPreferenceの値
    private static final String AGREE_FALSE = "false";
    /**
     * Answers are stored as these strings, not as booleans, so anything reading them must compare
     * against exactly these texts.
     */
    private static final String AGREE_TRUE = "true";
    //ViewにWebViewを入れるときのLayout順指定
    private static int INDEX_WEB = 1;

    //ダイアログ表示用のデータ
    private List<ConsentApps> mConsentAppList = null;
    /**
     * May be null; each use below checks it first.
     */
    private List<ApplicationInfo> appInfoList = null;

    /**
     * When false and exactly one ApplicationInfo is given, that entry names every row without any
     * ID matching, and each row hides its icon, name and provider header.
     */
    private boolean isMultiApps = false;
    /**
     * When true, the dialog shows only a close button, runs JavaScript in the detail page,
     * restyles its links and swallows link taps inside the WebView.
     */
    private boolean isEasySettingCall = false;

    private ConsentAdapter adapter = null;
    private ListView list = null;

    private Button mBtnOk = null;
    private Button mBtnCancel = null;

    /**
     * The name is built once, when this object is created, from the ID returned by
     * ProtectedDataManager plus "_consents", so answers are kept apart for each such ID.
     */
    private String PREF_NAME = ProtectedDataManager.getInstance().getAuOneId() + "_consents";

    /**
     * Tied to the looper of the thread that creates this object; IconGetter posts its adapter
     * refreshes here.
     */
    private Handler mHandler = new Handler(Looper.myLooper());

    private ConsentFrameLayout mLayout = null;

    /**
     * True while the detail WebView is attached to mLayout; the back key and the D-pad handlers
     * branch on it.
     */
    private boolean mShowingWeb=false;

    @Override
    protected void onCreateDialog(android.app.AlertDialog dialog) {
        if (dialog != null) {
            mBtnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The grant button starts disabled; the scroll listener enables it once the last row
            // is fully on screen.
            mBtnOk.setEnabled(false);
            // Kept as a focus target for the D-pad when the grant button is still disabled.
            mBtnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        }
    }

    @Override
    public void showingDialog(android.app.Activity activity, DialogParameter param, android.app.AlertDialog.Builder ad) {

        // Only the consent subtype carries the lists and flags; its boolean getters return false
        // for a flag that was never set.
        if (param instanceof DialogParameterForConsent) {
            DialogParameterForConsent localParam = (DialogParameterForConsent)param;
            mConsentAppList = localParam.getConsentApps();
            appInfoList = localParam.getConsentAppsInfo();
            isMultiApps = localParam.isMultiApps();
            isEasySettingCall = localParam.getEasySettingCall();
        }

        View v = activity.getLayoutInflater().inflate(R.layout.dlg_consent, null);
        mLayout = v.findViewById(R.id.consent_layout);
        ad.setTitle("");
        ad.setView(v);
        if (!isEasySettingCall) {
            ad.setPositiveButton(R.string.dlg_consent_btn_grant_title, this);
            ad.setNegativeButton(R.string.dlg_consent_btn_dont_grant_title, this);
        } else {
            ad.setNeutralButton(R.string.dlg_consent_btn_close_title, this);
        }
        // prepareListForAdapter fills the entries in place and returns the same list object, so
        // mConsentAppList and the adapter share one list, and clearing either empties both.
        adapter = new ConsentAdapter(activity, R.layout.dlg_consent_listrow, prepareListForAdapter(mConsentAppList,appInfoList));

        list = (ListView) v.findViewById(R.id.dlg_consent_listview);
        list.setAdapter(adapter);
        list.setItemsCanFocus(false);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The buttons may not have been fetched yet, and without app info there is nothing
                // to gate.
                if ( null == mBtnOk || null==appInfoList) {
                    return;
                }

                // Enables the button only when the last position is visible and the bottom of the
                // last child lies within the list height. For example, with 5 rows, a last visible
                // position of 4 and a last child bottom of 480 in a list 500 tall, the button is
                // enabled. Nothing here disables it again.
                if(null!=list) {
                    //ListViewの最後まで読み込めてるかを判断
                    if (!mBtnOk.isEnabled() &&
                            list.getLastVisiblePosition() == list.getAdapter().getCount() - 1 &&
                            list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight()) {
                        //リスナを実装してBtnをEnableにする
                        mBtnOk.setEnabled(true);
                    }
                }
            }
        });

        // Moves D-pad focus between the list, the open detail page and the buttons; it only acts
        // while a detail page is shown.
        list.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View listView, int keyCode, KeyEvent event) {
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && mShowingWeb) {
                    // The detail view is looked up inside the dialog's root view v, because it is
                    // added under mLayout within that view.
                    View view=v.findViewById(R.id.consent_detail_web);
                    WebView web = (WebView)view;
                    web.requestFocus();
                    result = true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mShowingWeb) {
                    // Focus jumps to grant if it is already enabled, otherwise to refuse.
                    if (mBtnOk.isEnabled()) {
                        mBtnOk.requestFocus();
                    } else {
                        mBtnCancel.requestFocus();
                    }
                    result = true;
                }
                // Returning true consumes the key, so the list's own focus movement does not also
                // run.
                return result;
            }
        });
    }

    /**
     * Returns the very list it was given, with each non-null entry's name and provider filled in.
     * Null entries are left as they are, and writing an entry back with set stores the same
     * reference.
     */
    private List<ConsentApps> prepareListForAdapter(List<ConsentApps> consentAppList, List<ApplicationInfo> appInfoList) {
        int idx= 0;

        //リストをつくる
        for (idx = 0; idx < consentAppList.size(); idx++) {
            ConsentApps app = consentAppList.get(idx);
            if (app != null && appInfoList != null) {
                setAppInfo(app, appInfoList);
            }

            consentAppList.set(idx, app);
        }
        return consentAppList;
    }
    /**
     * In single-app mode the first ApplicationInfo is copied onto every entry, with no ID check
     * and no icon fetch. Otherwise the first ApplicationInfo whose ID matches the entry's app ID,
     * ignoring case ("abc" matches "ABC"), supplies the name and provider, and a new thread starts
     * loading its icon. An entry with no match keeps the values it had.
     */
    private void setAppInfo(ConsentApps app, List<ApplicationInfo> appInfoList) {
        if (appInfoList != null) {
            if (appInfoList.size() == 1 && !isMultiApps) {
                app.setAppliName(appInfoList.get(0).getApplicationName());
                app.setProvider(appInfoList.get(0).getCreator());
            } else {
                for (int i = 0; i < appInfoList.size(); i++) {
                    if (appInfoList.get(i).getApplicationId().equalsIgnoreCase(app.getAppId())) {
                        app.setAppliName(appInfoList.get(i).getApplicationName());
                        app.setProvider(appInfoList.get(i).getCreator());
                        //アイコンを読み込むスレッドを回す
                        new Thread(new IconGetter(app, appInfoList.get(i).getIcon_url())).start();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Grant and refuse store an answer for every app in the list before reporting; close stores
     * nothing.
     */
    @Override
    public void onClick(DialogInterface dlgInterface, int which) {
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                for (ConsentApps app : mConsentAppList) {
                    // The key is "agree" followed by the app ID; for app ID X it is "agreeX", with
                    // the value "true".
                    KPreferenceUtil.setString(activity.getApplicationContext(), PREF_NAME, AGREE + app.getAppId(), AGREE_TRUE);
                }

                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
                break;

            case AlertDialog.BUTTON_NEGATIVE:
                for (ConsentApps app : mConsentAppList) {
                    KPreferenceUtil.setString(activity.getApplicationContext(), PREF_NAME, AGREE + app.getAppId(), AGREE_FALSE);
                }
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
                break;
            // Shown only when isEasySettingCall is set; it reports CANCEL and leaves the stored
            // answers untouched.
            case DialogInterface.BUTTON_NEUTRAL:
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
                break;

            default:
                break;
        }
    }
    /**
     * While a detail page is open, back only closes that page and keeps the dialog; otherwise the
     * base class handles the key.
     */
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mShowingWeb) {
            hideWebView();
            return true;
        } else {
            return super.onKey(dialog, keyCode, event);
        }
    }
    /**
     * Removes whatever sits at INDEX_WEB, which is the detail view that the link listener added
     * there.
     */
    private void hideWebView() {
        mLayout.removeViewAt(INDEX_WEB);
        mShowingWeb=false;
    }
    /**
     * Attached only to privacy-policy rows that have user information; the row's PrivacyPolicyData
     * arrives as the view tag set in getView. Each tap inflates a new detail view that loads
     * detail_url and is inserted at INDEX_WEB.
     */
    private View.OnClickListener mLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PrivacyPolicyData data = (PrivacyPolicyData)v.getTag();
            if (data == null || data.userInformation == null) {
                return;
            }
            View inflated=activity.getLayoutInflater().inflate(R.layout.consent_detail, null);
            WebView web = inflated.findViewById(R.id.consent_detail_web);
            // JavaScript is switched on only in easy-setting mode, where onPageFinished injects a
            // style through a javascript: URL.
            if (isEasySettingCall) {
                web.getSettings().setJavaScriptEnabled(true);
            }
            // Routes every link tap inside the page through mClient, so the WebView never
            // navigates on its own.
            web.setWebViewClient(mClient);
            web.loadUrl(data.userInformation.detail_url);
            web.requestFocus(View.FOCUS_DOWN);
            TextView backText=(TextView)inflated.findViewById(R.id.consent_detail_back);
            backText.setOnClickListener(mBackLinkClickListener);
            mLayout.addView(inflated,INDEX_WEB);
            mShowingWeb=true;
        }
    };
    private View.OnClickListener mBackLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideWebView();
        }
    };

    /**
     * Both overloads of shouldOverrideUrlLoading, the String form and the WebResourceRequest form,
     * delegate to one method, so link handling is the same whichever form the WebView calls.
     */
    private WebViewClient mClient=new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideUrlLoadingProcessing(view,url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoadingProcessing(view, request.getUrl().toString());
        }

        // Always returns true, so the WebView itself never follows the link. Outside easy-setting
        // mode the URL is handed to an external viewer with ACTION_VIEW, NEW_TASK and NO_HISTORY,
        // and the dialog then reports CANCEL; in easy-setting mode the tap is simply dropped.
        private boolean shouldOverrideUrlLoadingProcessing(WebView view, String url) {
            //WebView遷移を無効にする
            if (!isEasySettingCall) {
                final Uri uri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Pages loaded from a javascript: URL are skipped, so the injection does not run again
            // on its own script; the upper-case comparison catches any casing of the scheme. The
            // injected style removes link underlines and makes link text black.
            if (isEasySettingCall && !url.toUpperCase().startsWith("JAVASCRIPT:")) {
                view.loadUrl("javascript:var styleElem = document.createElement('style');" +
                        "styleElem.innerHTML = 'a { text-decoration: none; color:#000000;}';" +
                        "styleElem.disable = false;document.getElementsByTagName('head')[0].appendChild(styleElem);");
            }
        }
    };


    /**
     * Joins the options as bullet lines. The final newline is deleted, so options "A" and "B" give
     * "・A\n・B", and an empty list gives "".
     */
    private String makeConsentOption(List<Consent.ConsentOption> list) {
        StringBuilder sb = new StringBuilder();
        for (Consent.ConsentOption option : list) {
            sb.append("・");
            sb.append(option.consent_contents);
            sb.append("\n");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * The same bullet format as makeConsentOption, applied to plain strings.
     */
    private String makeTextInList(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String str : list) {
            sb.append("・");
            sb.append(str);
            sb.append("\n");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Holds the very list that ArrayAdapter was given, so the shared list is also mConsentAppList.
     */
    class ConsentAdapter extends ArrayAdapter {
        private List<ConsentApps> consentAppList = null;
        private LayoutInflater inflater = null;
        private Context mContext = null;

        public ConsentAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
            this.consentAppList = objects;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mContext = context;
        }

        @Override
        public void clear() {
            if (this.consentAppList != null) {
                this.consentAppList.clear();
            }
            this.inflater = null;
            this.consentAppList = null;
            super.clear();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Rows are never selectable; only the detail link inside a row reacts to taps.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Reuses a recycled row through the ViewHolder stored in its tag. Both category sections
         * are set to GONE first so that a reused row never keeps the previous row's sections.
         */
        public View getView(int position, View view, android.view.ViewGroup parent) {
            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.dlg_consent_listrow, null);

                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.app_icon);
                holder.appName = (TextView) view.findViewById(R.id.app_name);
                holder.provider = (TextView) view.findViewById(R.id.provider_name);
                holder.cat1Contents = (LinearLayout) view.findViewById(R.id.cat1_contents);
                holder.cat1_title = (TextView) view.findViewById(R.id.category1_title);
                holder.cat1_title_2 = (TextView) view.findViewById(R.id.category1_title_2);
                holder.purpose_cat1 = (TextView) view.findViewById(R.id.purpose_category1);
                holder.destination_cat1 = (TextView) view.findViewById(R.id.destination);
                holder.userInfo_cat1 = (TextView) view.findViewById(R.id.user_information);
                holder.catContents2 = (LinearLayout) view.findViewById(R.id.cat2_contents);
                holder.cat2_title = (TextView) view.findViewById(R.id.about_service_using_call_charge_title);
                holder.cat2_title_2 = (TextView) view.findViewById(R.id.about_service_using_call_charge_title_2);
                holder.purpose2 = (TextView) view.findViewById(R.id.purpose_category2);
                holder.callChargeFunctions = (TextView) view.findViewById(R.id.functions_which_costs_callcharge);
                holder.information_outside = (TextView) view.findViewById(R.id.sending_following_information_outside);
                holder.link_area = (RelativeLayout) view.findViewById(R.id.consent_about_detail_area);
                holder.detail_link = (TextView) view.findViewById(R.id.consent_about_detail_link);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.cat1Contents.setVisibility(View.GONE);
            holder.cat1_title.setVisibility(View.GONE);
            holder.cat1_title_2.setVisibility(View.GONE);
            holder.catContents2.setVisibility(View.GONE);
            holder.cat2_title.setVisibility(View.GONE);
            holder.cat2_title_2.setVisibility(View.GONE);

            // Single mode applies when there is one entry or one ApplicationInfo, and isMultiApps
            // is false. The header is hidden and the app name goes into the sentence instead; for
            // one entry named "Foo", the single-app text is formatted with "Foo".
            if ((consentAppList.size() == 1 || (appInfoList != null && appInfoList.size() == 1)) && !isMultiApps) {
                ((View) holder.icon.getParent()).setVisibility(View.GONE);
                holder.appName.setVisibility(View.GONE);
                holder.provider.setVisibility(View.GONE);
                String text = mContext.getString(R.string.dlg_consent_sending_outside_for_single, consentAppList.get(position).getAppliName());
                holder.information_outside.setText(text);
            } else {
                ((View) holder.icon.getParent()).setVisibility(View.VISIBLE);
                holder.appName.setVisibility(View.VISIBLE);
                holder.provider.setVisibility(View.VISIBLE);
                holder.appName.setText(consentAppList.get(position).getAppliName());
                holder.provider.setText(consentAppList.get(position).getProvider());
                // The icon may still be null here; IconGetter calls notifyDataSetChanged once it
                // is set, which redraws the row.
                holder.icon.setImageDrawable(consentAppList.get(position).getIcon());
                String text = mContext.getString(R.string.dlg_consent_sending_outside_for_multiple);
                holder.information_outside.setText(text);
            }

            ConsentApps temp = consentAppList.get(position);
            // A consent entry may show either section or both: the information consent fills
            // section 1 and the call consent fills section 2.
            if (ConsentApps.TYPE.TYPE_CONSENT.equals(temp.getType())) {
                if (temp.getInformationConsent() != null) {
                    Consent consent = temp.getInformationConsent();
                    holder.cat1Contents.setVisibility(View.VISIBLE);
                    holder.cat1_title.setVisibility(View.VISIBLE);
                    holder.cat1_title_2.setVisibility(View.VISIBLE);
                    holder.purpose_cat1.setText(consent.purpose);
                    holder.destination_cat1.setText(consent.destination);
                    holder.userInfo_cat1.setText(makeConsentOption(consent.consent_option_list));
                }
                if (temp.getCallConsent() != null) {
                    Consent consent = temp.getCallConsent();
                    holder.catContents2.setVisibility(View.VISIBLE);
                    holder.cat2_title.setVisibility(View.VISIBLE);
                    holder.cat2_title_2.setVisibility(View.VISIBLE);
                    holder.purpose2.setText(consent.purpose);
                    holder.callChargeFunctions.setText(makeConsentOption(consent.consent_option_list));
                }
                // The link is hidden and its listener removed explicitly, because a recycled row
                // may have carried them from a privacy-policy row.
                holder.link_area.setVisibility(View.GONE);
                holder.detail_link.setOnClickListener(null);
            } else if (ConsentApps.TYPE.TYPE_PRIVACY_POLICY.equals(temp.getType())) {
                PrivacyPolicyData data = temp.getPrivacyPolicyData();
                // Section 1 and the link are shown only with user information; the tag set here is
                // what mLinkClickListener reads.
                if (data.userInformation != null) {
                    PrivacyPolicyData.UserInformation info = data.userInformation;
                    holder.cat1Contents.setVisibility(View.VISIBLE);
                    holder.cat1_title.setVisibility(View.VISIBLE);
                    holder.cat1_title_2.setVisibility(View.VISIBLE);
                    holder.userInfo_cat1.setText(makeTextInList(info.informations));
                    holder.purpose_cat1.setText(makeTextInList(info.purposes));
                    holder.destination_cat1.setText(makeTextInList(info.destinations));

                    holder.link_area.setVisibility(View.VISIBLE);
                    holder.detail_link.setOnClickListener(mLinkClickListener);
                    holder.detail_link.setTag(data);
                } else {
                    holder.link_area.setVisibility(View.GONE);
                    holder.detail_link.setOnClickListener(null);
                }
                // Section 2 comes from the policy's consent block, in the same format used for
                // consent entries.
                if (data.consent != null) {
                    holder.catContents2.setVisibility(View.VISIBLE);
                    holder.cat2_title.setVisibility(View.VISIBLE);
                    holder.cat2_title_2.setVisibility(View.VISIBLE);
                    holder.purpose2.setText(data.consent.purpose);
                    holder.callChargeFunctions.setText(makeConsentOption(data.consent.consent_option_list));
                }
            }

            return view;
        }

    }

    /**
     * Caches the row's child views so getView skips the findViewById lookups when a row is reused.
     */
    private static class ViewHolder {
        public ImageView icon;
        public TextView appName;
        public TextView provider;
        public LinearLayout cat1Contents;
        public TextView cat1_title;
        public TextView cat1_title_2;
        public TextView purpose_cat1;
        public TextView destination_cat1;
        public TextView userInfo_cat1;
        public LinearLayout catContents2;
        public TextView cat2_title;
        public TextView cat2_title_2;
        public TextView purpose2;
        public TextView callChargeFunctions;
        public TextView information_outside;
        public RelativeLayout link_area;
        public TextView detail_link;
    }

    // ダイアログ表示パラメータ
    public static class DialogParameterForConsent extends DialogParameter {
        // ------------------------------------------------------------------------
        // Static Constants
        // ------------------------------------------------------------------------
        static final String KEY_CONSENT_APPS = "consentApps";
        static final String KEY_CONSENT_APPS_INFO = "consentAppsInfo";
        static final String KEY_CONSENT_MULTI_APPS = "consentMultiApps";
        /**
         * These keys are read back only through the getters below.
         */
        static final String KEY_EASY_SETTING_CALL = "easy_setting_call";

        // ------------------------------------------------------------------------
        // Constructor
        // ------------------------------------------------------------------------
        public DialogParameterForConsent(List<ConsentApps> consentApps, List<ApplicationInfo> appsInfo) {
            // A null list is simply not stored; the two flags keep their default of false until
            // their setters are called.
            super();
            setConsentApps(consentApps);
            setConsentAppsInfo(appsInfo);
        }

        // ------------------------------------------------------------------------
        // Public
        // ------------------------------------------------------------------------

        public void setConsentApps(List<ConsentApps> consentApps) {
            if (consentApps != null) {
                put(KEY_CONSENT_APPS, consentApps);
            }

        }

        public void setConsentAppsInfo(List<ApplicationInfo> appsInfo) {
            if (appsInfo != null) {
                put(KEY_CONSENT_APPS_INFO, appsInfo);
            }
        }

        public List<ConsentApps> getConsentApps() {
            @SuppressWarnings("unchecked")
            List<ConsentApps> consentApps = (List<ConsentApps>)get(KEY_CONSENT_APPS);
            return consentApps;
        }

        public List<ApplicationInfo> getConsentAppsInfo() {
            @SuppressWarnings("unchecked")
            List<ApplicationInfo> appsInfo = (List<ApplicationInfo>)get(KEY_CONSENT_APPS_INFO);
            return appsInfo;
        }

        public void setMultiApps(boolean isMultiApps) {
            put(KEY_CONSENT_MULTI_APPS, isMultiApps);
        }

        public boolean isMultiApps() {
            // The flag is stored as a Boolean by setMultiApps; a key that is missing yields false.
            return containsKey(KEY_CONSENT_MULTI_APPS) ? (Boolean)get(KEY_CONSENT_MULTI_APPS) : false;
        }
        public void setEasySettingCall(boolean isEasySetting) {
            put(KEY_EASY_SETTING_CALL, isEasySetting);
        }

        public boolean getEasySettingCall() {
            return containsKey(KEY_EASY_SETTING_CALL) ? (Boolean)get(KEY_EASY_SETTING_CALL) : false;
        }
    }

    /**
     * Empties both lists, which also empties the adapter's shared list, then clears the adapter
     * and strips the drawables from the list's view tree.
     */
    public void clean() {
        mConsentAppList.clear();
        if (appInfoList != null) {
            appInfoList.clear();
        }
        mConsentAppList = null;
        appInfoList = null;

        adapter.clear();

        cleanupView(list);
    }

    /**
     * Walks the view tree depth first and detaches image, progress, thumb and background
     * drawables. ImageButton is checked first because it is also an ImageView; both branches do
     * the same thing.
     */
    public static final void cleanupView(View view) {
        if (view == null) {
            return;
        }

        if (view instanceof ImageButton) {
            ImageButton ib = (ImageButton) view;
            ib.setImageDrawable(null);
        }
        else if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            iv.setImageDrawable(null);
        }
        else if (view instanceof SeekBar) {
            SeekBar sb = (SeekBar) view;
            sb.setProgressDrawable(null);
            sb.setThumb(null);
        }

        if (view != null) {
            view.setBackgroundDrawable(null);
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childViewNum = vg.getChildCount();
            // The child count is read once before the loop and each child is cleaned recursively.
            for (int i=0; i<childViewNum; i++) {
                cleanupView(vg.getChildAt(i));
            }
        }
    }

    /**
     * Blocks on network I/O, so it is called only from the IconGetter thread. Any failure,
     * including a content type that is not an InputStream, returns null, and the row then shows no
     * icon.
     */
    private Drawable LoadImageFromWebOperations(String url) {
        try {
            InputStream is = (InputStream) new URL(url).getContent();
            Drawable d = Drawable.createFromStream(is, "src name");
            is.close();
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on its own thread, one per matched app, and writes its result straight into the shared
     * ConsentApps entry.
     */
    private class IconGetter implements Runnable {

        String uri = null;
        ConsentApps consentApp = null;

        public IconGetter(ConsentApps app, String uri) {
            this.consentApp = app;
            this.uri = uri;
        }

        @Override
        public void run() {
            // When either the URI or the entry is null, nothing is loaded, but the refresh below
            // is still posted.
            if (uri != null &&  consentApp != null) {
                consentApp.setIcon(LoadImageFromWebOperations(uri));
            }
            // The refresh is posted so that notifyDataSetChanged runs on mHandler's looper thread
            // rather than on this worker thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The adapter can be null if the thread finishes before one has been set.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

    }
}
