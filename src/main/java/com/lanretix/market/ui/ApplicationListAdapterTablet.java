/*
 * Binds each ApplicationInfo to a tablet grid cell. Each bind first hides the progress views, the
 * price button and every logo, then shows only those that apply, so a recycled cell keeps nothing
 * from its last item. The name, creator, icon and shown logos each carry the ApplicationInfo and
 * provideTarget as view tags. Their clicks go to the one mClickListener, which can read the tags
 * to know which app was tapped. The right pane goes to mDownloadButtonListener. The price comes
 * from a PriceLabelManager in without-tax mode, and the price texts are greyed out while the
 * package downloads or installs.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityBase;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;

/**
 * Unlike the phone adapter, binding here has no try/catch, so an exception in setViewInfo reaches
 * the caller.
 */
public class ApplicationListAdapterTablet extends DefaultLoadMoreArrayAdapter<ApplicationInfo>{
	private static final String TAG = "ApplicationListAdapterTablet";

	/** パッケージマネージャ */
	private KPackageManager pm = null;
	/** 提供対象 */
	private String provideTarget = null;
	/** 現在アプリ以外からの作品一覧か */
	private boolean mIsOther = false;
	/**
	 * Gates the logo held in kddiLogo; when it is false that logo stays hidden for every cell.
	 */
	private boolean mIsAPassVisible = true;
	/** ランキングアプリ情報であるか */
	public boolean rankingApps = false;
	/** ダウンロードボタンクリックリスナ */
	public DownloadButtonListener mDownloadButtonListener = null;
	/** PriceLabel管理クラス */
	private PriceLabelManager mPriceLabelManager = null;
	/** クリックリスナ（本クラス独自追加のボタンに対するハンドラ） */
	private View.OnClickListener mClickListener = null;

    /**
     * コンストラクタ
     * @param context Context
     */
    public ApplicationListAdapterTablet(Context context,boolean ranking) {
	    // Cells are inflated from appdatacolumn, which must hold every id looked up in
	    // setViewInfo.
	    super(context, R.layout.appdatacolumn);
	    pm = new KPackageManager(context);
	    mPriceLabelManager = new PriceLabelManager();
	    // Set once for this adapter, so every cell's price label uses the manager's without-tax
	    // mode.
	    mPriceLabelManager.setAttachWithoutTax(true);
	    // Ranking mode is taken at construction; the field is still public and can be changed
	    // later.
	    rankingApps = ranking;
    }

    /**
     * 表示対象を変更する
     * @param style 表示対象
     */
    public void setProvideTarget(String style) {
    	provideTarget = style;
    }

    /**
     * 現在の表示対象を取得する
     * @return 現在の表示対象
     */
    public String getProvideTarget() {
    	return provideTarget;
    }

    /**
     * 一覧の種別を設定します。
     * @param isOther true:他アプリからのデータ false:現在アプリからのデータ
     */
    public void setIsOther(boolean isOther) {
    	mIsOther = isOther;
    }

    /**
     * A-Pass英字ロゴの表示制御を設定します。
     * @param flag false：非表示 true：表示
     */
    public void setIsAPassVisible(boolean flag) {
        mIsAPassVisible = flag;
    }

    /**
     * Uses the item argument directly, and the tags and listeners are reattached on each bind
     * because cells are recycled.
     */
    @Override
    public void setViewInfo(final int position, View row, com.lanretix.market.data.ApplicationInfo item) {
	    final ApplicationInfo targetAppInfo = item;

        ImageView aicon = (ImageView) row.findViewById(R.id.appdatacolumn_icon);
        ImageView kddiLogo = (ImageView)row.findViewById(R.id.appdatacolumn_smartpass_app_logo);
        ImageView packLogo = (ImageView)row.findViewById(R.id.appdatacolumn_pack_app_logo);
        ImageView chargeLogo = (ImageView)row.findViewById(R.id.appdatacolumn_charge_app_logo);

        TextView atxt = (TextView) row.findViewById(R.id.appdatacolumn_appname);
        TextView wtxt = (TextView) row.findViewById(R.id.appdatacolumn_authorname);
        Button  ibutton = (Button) row.findViewById(R.id.appdatacolumn_pricebutton);
        View rightPane = row.findViewById(R.id.right_pane);

        ImageView iconProgress = (ImageView) row.findViewById(R.id.appdatacolumn_icon_progress);
        LinearLayout progressingText = (LinearLayout) row.findViewById(R.id.appdatacolumn_progress_text);
        // The progress views are always hidden here; nothing in this bind shows them again.
        iconProgress.setVisibility(View.GONE);
        progressingText.setVisibility(View.GONE);

        // Each optional element starts hidden, and the checks below show only those that apply to
        // this item.
        ibutton.setVisibility(View.GONE);
        kddiLogo.setVisibility(View.GONE);
        packLogo.setVisibility(View.GONE);
        chargeLogo.setVisibility(View.GONE);

        if(rankingApps)
        {
        		// アプリ名(ランキング順位対応)を丸める
                atxt.setText(KStringUtil.trancate(String.valueOf(position+1)+"."+targetAppInfo.getApplicationName(), 15));
	    }
        else
        {
        	// アプリ名を丸める
        	atxt.setText(KStringUtil.trancate(targetAppInfo.getApplicationName(), 15));
        }

        // アプリ名(アプリ詳細表示対応)
        atxt.setTag(R.string.application_info_tag, targetAppInfo);
        // The tags are keyed by string resource ids; a click handler reads them from the clicked
        // view to get the app and list target.
        atxt.setTag(R.string.list_provide_target_tag, getProvideTarget());
        atxt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// All the clickable parts forward to one shared handler; with no handler set, the
				// clicks do nothing.
				if (mClickListener != null) mClickListener.onClick(v);
			}

        });

        // ユーザ名を丸める
        wtxt.setText(KStringUtil.trancate(targetAppInfo.getCreator(), 15));

        // ユーザ名(アプリ詳細表示対応)
        wtxt.setTag(R.string.application_info_tag, targetAppInfo);
        // Same tag pair as the name, so a tap on the creator opens the same app.
        wtxt.setTag(R.string.list_provide_target_tag, getProvideTarget());
        wtxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mClickListener != null) mClickListener.onClick(v);
			}
        });

        // アイコン
        aicon.setImageDrawable(targetAppInfo.getIcon());

        // アイコン(アプリ詳細表示対応)
        aicon.setTag(R.string.application_info_tag, targetAppInfo);
        // The icon gets the same tag pair and forwarding listener as the name and creator.
        aicon.setTag(R.string.list_provide_target_tag, getProvideTarget());
        aicon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mClickListener != null) mClickListener.onClick(v);
			}
        });

        // A-Pass英字ロゴ(A-Pass英字ロゴ表示可能フラグ、A-Passのみの作品一覧 である場合は非表示)
        if (mIsAPassVisible && !targetAppInfo.isProvideFormSingleOnly()) {
            // Shown only when the adapter-wide flag allows it and isProvideFormSingleOnly() is
            // false; it then gets the same tags and forwarding click.
            kddiLogo.setVisibility(View.VISIBLE);
        	// A-Pass英字ロゴ(アプリ詳細表示対応)
            kddiLogo.setTag(R.string.application_info_tag, targetAppInfo);
            kddiLogo.setTag(R.string.list_provide_target_tag, getProvideTarget());
            kddiLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mClickListener != null) mClickListener.onClick(v);
				}

            });
        }

        // チャージアプリロゴ
        if(targetAppInfo.isTopay()) {
        	// チャージアプリロゴ(アプリ詳細表示対応)
            chargeLogo.setTag(R.string.application_info_tag, targetAppInfo);
            // For apps where isTopay() is true, the charge logo gets the tag pair and forwarding
            // click, then is shown.
            chargeLogo.setTag(R.string.list_provide_target_tag, getProvideTarget());
            chargeLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mClickListener != null) mClickListener.onClick(v);
				}
            });

	        chargeLogo.setVisibility(View.VISIBLE);
        }

        // パックアプリロゴ
        if (targetAppInfo.isPackApp()) {
        	// パックアプリのみ(アプリ詳細表示対応)
            packLogo.setTag(R.string.application_info_tag, targetAppInfo);
            // For pack apps, the pack logo gets the tag pair and forwarding click, then is shown.
            packLogo.setTag(R.string.list_provide_target_tag, getProvideTarget());
            packLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mClickListener != null) mClickListener.onClick(v);
				}

            });
            packLogo.setVisibility(View.VISIBLE);
        }

        // 右ペイン エリア自体にリスナを登録
        RelativeLayout rightPaneLayout = (RelativeLayout)row.findViewById(R.id.right_pane);
        // Taps on the right pane go to the download listener instead of mClickListener, with
        // getItem(position) looked up at tap time.
        rightPaneLayout.setEnabled(true);
        if (rightPaneLayout != null) {
        	rightPaneLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	if (mDownloadButtonListener != null) {
                		mDownloadButtonListener.onClickDownloadButton(getItem(position), position, provideTarget);
                	}
                }
            });
        }

        // The right pane is always shown, whatever the item's state.
        rightPane.setVisibility(View.VISIBLE);

        // Sets the shared manager's mode before drawing, because the previous cell may have used
        // another mode.
        mPriceLabelManager.setNotBuAppListMode(mIsOther);
	    mPriceLabelManager.setPriceLabel(getContext(), item, row, getProvideTarget());

	    // リストをスクロールさせた場合再びダウンロード中かチェック
        ApkInstallManager aim = ApkInstallManager.getInstance();
        String packageName = item.getPackageName();
        // While the state is DOWNLOAD or INSTALL the price texts are disabled; any other state, or
        // no entry, enables them again.
        ApkData ad = aim.getApkDataExcludeSilent(packageName);
        if (ad != null) {
	        switch (ad.state) {
		    	case DOWNLOAD:
				case INSTALL:
					setDownloadBtnTextEnabled(row, false);
					break;
				default:
					setDownloadBtnTextEnabled(row, true);
					break;
		    }
	    } else {
	        setDownloadBtnTextEnabled(row, true);
	    }
    }

    /**
     * ローカルバージョンの更新。
     */
    public void updateLocalVersion(){
    	// Refreshes the locally installed version code of every loaded item and skips null
    	// entries.
    	int count =  getArrayCount();
    	ApplicationInfo appInfo;
    	for (int i = 0; i < count; i++) {
    		appInfo = getItem(i);
    		if(appInfo != null){
    			appInfo.setLocalVersionCode(pm.getVersionCodeWithStub(appInfo.getPackageName()));
    		}
    	}
    }

    /**
     * ボタンに対するクリックハンドラを設定します。
     * @param listener クリックリスナ
     */
    public void setOnClickListener(View.OnClickListener listener) {
    	// One handler serves every tagged view; it is read at click time, so it can be set after
    	// the cells are bound.
    	mClickListener = listener;
    }

    /**
     * ダウンロードボタンの文字列の有効状態を変更する。
     * @param view View
     * @param enabled 有効にするならtrue
     */
    private void setDownloadBtnTextEnabled(View view, boolean enabled) {
    	// Same id list as the phone adapter; missing or non-TextView ids are skipped, and an error
    	// is logged for that id alone.
    	int[] viewTxtArray = {
    			R.id.price_tag,
    			R.id.price_tag_bu,
    			R.id.price_tag_bu_exclusive,
    			R.id.price_text,
    			R.id.price_text_for_not_bu_app_list,
    			R.id.status_text,
    			R.id.status_text_free,
    			R.id.status_text_one_line};
    	for (int i : viewTxtArray) {
    		try {
    			View v = view.findViewById(i);
    		    if (v != null && v instanceof TextView) ((TextView)v).setEnabled(enabled);
    		} catch (Exception e) {
    			KLog.i(TAG, "setDownloadBtnTextEnabled error : " + e.getMessage());
    		}
    	}
    }

    /**
     * 親Activityの設定（処理なし）
     * @param parent 親アクティビティ
     */
    public void setParentActivity(ActivityBase parent) {
    }
}
