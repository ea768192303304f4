/*
 * Binds each ApplicationInfo in a load-more list to the phone row layout. The row shows a rank
 * prefix, price label, icon, name, creator, shoulder text, and the charge and pack-app icons. The
 * base adapter calls setViewInfo for each row. It hands the price area to one shared
 * PriceLabelManager, set up with mIsOther and provideTarget. It then greys out the price and
 * status texts while ApkInstallManager reports the package as downloading or installing. Taps on
 * the right pane go to mDownloadButtonListener, which reads provideTarget at tap time.
 * updateLocalVersion refreshes the installed version code of every loaded item through
 * KPackageManager.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;

/**
 * 一覧表示用カスタムAdapterです。
 */
public class ApplicationListAdapter extends DefaultLoadMoreArrayAdapter<ApplicationInfo>{
	/**
	 * Log tag, used only when setting a text view's enabled state fails.
	 */
	private static final String TAG = "ApplicationListAdapter";

	/** パッケージマネージャ */
	private KPackageManager pm = null;
	/** 提供対象 */
	private String provideTarget = null;
	/** 現在アプリ以外からの作品一覧か */
	private boolean mIsOther = false;
	/** ランキングアプリ情報であるか */
	public boolean rankingApps = false;
	/** ダウンロードボタンクリックリスナ */
	public DownloadButtonListener mDownloadButtonListener = null;
	/** PriceLabel管理クラス */
	private PriceLabelManager mPriceLabelManager = null;

    /**
     * コンストラクタ
     * @param context Context
     */
    public ApplicationListAdapter(Context context) {
	    // The base adapter inflates rows from this layout and calls setViewInfo for each one.
	    super(context, R.layout.application_item_bu);
	    // Used only by updateLocalVersion to read the installed version codes.
	    pm = new KPackageManager(context);
	    // One manager serves every row, so its mode is set again on every bind before the label is
	    // drawn.
	    mPriceLabelManager = new PriceLabelManager();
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
     * 一覧の種別を設定します
     * @param isOther
     */
    public void setIsOther(boolean isOther) {
    	mIsOther = isOther;
    }

    /**
     * Rows are recycled, so each visibility and enabled state is set for both outcomes; the item
     * argument is replaced by getItem(position).
     */
    @Override
    public void setViewInfo(final int position, View row, ApplicationInfo item) {

    	// 右ペイン エリア自体にリスナを登録
        RelativeLayout rightPane = (RelativeLayout)row.findViewById(R.id.right_pane);
        rightPane.setEnabled(true);
        if (rightPane != null) {
        	// The listener keeps only the position and looks up getItem(position) and
        	// provideTarget when tapped, so it reports whatever is at that position at tap time.
        	rightPane.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	if (mDownloadButtonListener != null) {
                		mDownloadButtonListener.onClickDownloadButton(getItem(position), position, provideTarget);
                	}
                }
            });
        }

	    // Any Throwable while binding is shown in an error dialog instead of reaching the list.
	    try {

	        ImageView iconImg = (ImageView)row.findViewById(R.id.appitem_icon);

	        TextView appTxt = (TextView)row.findViewById(R.id.appitem_appname);

	        TextView authorTxt = (TextView)row.findViewById(R.id.appitem_authorname);
	        TextView descTxt = (TextView)row.findViewById(R.id.appitem_description);
	        ImageView smbagent = (ImageView)row.findViewById(R.id.appitem_pac);
	        ImageView chargeLogo = (ImageView)row.findViewById(R.id.appitem_topay);
	        final TextView rankTxt = (TextView)row.findViewById(R.id.appitem_rank_bu);

	        item = getItem(position);

	        // ランキングアプリ【ランキング順位】
        	if(rankingApps)
        	{
        		rankTxt.setVisibility(View.VISIBLE);
        		// The position is zero-based, so position 0 shows "1. " and position 9 shows "10.
        		// ".
        		rankTxt.setText(Integer.toString(position+1) +". ");
		    }
        	else
        	{
        		rankTxt.setVisibility(View.GONE);
        	}

	        // アプリ一覧【チャージ有無アイコン】
	        String toolAppOption = item.getToolOption();

	        // Must come before setPriceLabel, because the manager is shared and still holds the
	        // previous row's mode.
	        mPriceLabelManager.setNotBuAppListMode(mIsOther);
		    mPriceLabelManager.setPriceLabel(getContext(), item, row, getProvideTarget());

		    // リストをスクロールさせた場合再びダウンロード中かチェック
	        ApkInstallManager aim = ApkInstallManager.getInstance();
	        String packageName = item.getPackageName();
	        // A null result means the package is not tracked, and the text is enabled.
	        ApkData ad = aim.getApkDataExcludeSilent(packageName);
	        if (ad != null) {
		        // DOWNLOAD and INSTALL grey out the price text; every other state re-enables it,
		        // because a recycled row may still be disabled from earlier.
		        switch (ad.state) {
			    	case DOWNLOAD:
					case INSTALL:
						setDownloadBtnTextEnabled(row, false);
						break;
					default:
						setDownloadBtnTextEnabled(row, true);
						break;
			    }
		    }
	        else {
	        	setDownloadBtnTextEnabled(row, true);
	        }

	        // After the icon is attached, its Drawable.Callback is cleared so the cached drawable
	        // keeps no link to this recycled ImageView.
	        if (item.getIcon() != null) {
	            iconImg.setImageDrawable(item.getIcon());
	            if (item.getIcon() != null) {
	            	item.getIcon().setCallback(null);
	            }
	        } else {
	            // When there is no icon, the skelton placeholder is shown and its callback is
	            // cleared in the same way.
	            iconImg.setImageResource(R.drawable.skelton);
	            if(iconImg.getDrawable() != null){
	            	iconImg.getDrawable().setCallback(null);
	            }
	        }

	        // When a field is null its TextView is not touched and keeps any text it already had.
	        if (item.getApplicationName() != null) {
	        	appTxt.setText(item.getApplicationName());
	        }
	        if (item.getCreator() != null) {
	        	authorTxt.setText(item.getCreator());
	        }
	        if (item.getShoulder() != null) {
	        	descTxt.setText(item.getShoulder());
	        }

	        // The charge icon is hidden only when the tool option equals "false" in any letter
	        // case; every other value shows it.
	        if (chargeLogo != null && toolAppOption.equalsIgnoreCase("false")){
	        	chargeLogo.setVisibility(View.GONE);
	        } else {
	        	chargeLogo.setVisibility(View.VISIBLE);
	        }

	        // 【パックアプリアイコン】
        	if (("2".equals(provideTarget)) && (smbagent != null)) {
        		String tmpApkFilterType = item.getPriceType();
        		if (tmpApkFilterType != null && (tmpApkFilterType.equals("5") || tmpApkFilterType.equals("6"))) {
        			smbagent.setVisibility(View.VISIBLE);
        		} else {
        			smbagent.setVisibility(View.GONE);
        		}
	        }

	    } catch (Throwable e) {
			/** 例外ダイアログ表示処理 */
			DialogParameter dp = new DialogParameter();
			// The dialog receives the caught throwable under the key KEY_EXCEPTION.
			dp.put("KEY_EXCEPTION", e);
			DialogManager.getInstance().showDialog(DialogType.ERROR, null, dp);
        }
    }


    /**
     * ローカルバージョンの更新。
     */
    public void updateLocalVersion(){
    	// Runs over the getArrayCount loaded items, skips null entries, and writes each item's
    	// locally installed version code back into the item.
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
     * ダウンロードボタンの文字列の有効状態を変更する。
     * @param view View
     * @param enabled 有効にするならtrue
     */
    private void setDownloadBtnTextEnabled(View view, boolean enabled) {
    	// Lists every price and status text id the price layouts can hold; a row only has some of
    	// them.
    	int[] viewTxtArray = {
    			R.id.price_tag,
    			R.id.price_tag_bu,
    			R.id.price_tag_bu_exclusive,
    			R.id.price_text,
    			R.id.price_text_for_not_bu_app_list,
    			R.id.status_text,
    			R.id.status_text_free,
    			R.id.status_text_one_line};
    	// Ids that are missing or are not TextViews are skipped, and an exception is logged for
    	// its id alone, so the other ids are still updated.
    	for (int i : viewTxtArray) {
    		try {
    			View v = view.findViewById(i);
    		    if (v != null && v instanceof TextView) ((TextView)v).setEnabled(enabled);
    		} catch (Exception e) {
    			KLog.i(TAG, "setDownloadBtnTextEnabled error : " + e.getMessage());
    		}
    	}
    }
}
