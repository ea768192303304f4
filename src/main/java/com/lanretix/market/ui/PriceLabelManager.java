/*
 * Fills the price and status labels inside an app row's right_pane button from an ApplicationInfo,
 * choosing among price, BU-exclusive, free, downloading, installing, downloaded and installed
 * labels. Callers first set the mode flags (detail, not-BU-list, 372 background) and then call
 * setPriceLabel or setPriceLabelForRecommend. Those entry points store the context, app info, view
 * and a fresh KPackageManager in fields that the private label setters read. Each setter hides
 * every label slot through setVisibility and then shows only the slots it needs, so a reused row
 * keeps no labels from an earlier bind.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;

/**
 * 価格ラベル表示管理クラス
 */
public class PriceLabelManager {

	/** 無料の識別値 */
	private static final int FREE = 1;
	/** BU限定の識別値 */
	private static final int BU_EXCLUSIVE = 2;
	
	/** 月額課金タイプの識別フラグ */
	private static final String PRICE_TYPE_MONTHLY = "4";
	/** 月額パック課金タイプの識別フラグ */
	private static final String PRICE_TYPE_MONTH_PACK = "6";
	/** ポイント課金の識別フラグ */
	private static final String PRICE_TYPE_POINT = "7";
	

	/** 価格の後ろに税表記を付けない */
	public static final boolean NO_ATTACH_TAX_STR_AFTER_PRICE = false;
	
	/** 価格の後ろに税表記を付ける */
	public static final boolean ATTACH_TAX_STR_AFTER_PRICE = true;
	
	/** ダウンロード済みアプリの識別フラグ */
	private static final String DOWNLOAD_FLAG_DOWNLOADED = "1";

	/** アプリ詳細の金額テキストのサイズ */
	private static final int DETAIL_PRICE_TEXT_DP_SIZE = 13;

	/** コンテキスト */
	private Context mContext = null;
	
	/** アプリ情報 */
	private ApplicationInfo mAppInfo = null;
	
	/**
	 * Rebuilt by each entry call and used for installed-version, install-state and launch-intent
	 * lookups.
	 */
	private KPackageManager pm = null;

	/**
	 * Row view from the latest entry call; the downloading and installing branches of
	 * setInstalledDownloadLabels write into it.
	 */
	private View mView = null;

	/**
	 * The right_pane layout of the current row. Each entry call re-enables it, so a disabled state
	 * left by an earlier bind of a reused row is cleared.
	 */
	RelativeLayout downloadButton = null;

	/** 詳細表示かどうか */
	private boolean isDetail = false;

	/**
	 * 税抜き表記を付けるかどうか
	 */
	private boolean isAttachWithoutTax = false;

	/**
	 * BUアプリ一覧以外かどうか
	 */
	private boolean isNotBuAppList = false;

	/**
	 * 372用の背景を使うかどうか.
	 */
	private boolean is372 = false;

	/**
	 * 詳細画面かどうかの設定
	 * @param detail 詳細画面かどうか
	 */
	public void setDetailMode(boolean detail) {
		// Must be set before an entry call; setPriceSizeForDetail and changeLayoutWidth do nothing
		// while it is false.
		this.isDetail = detail;
	}
	
	/**
	 * 取得
	 * @return 税抜き表記を付けるかどうか
	 */
	public boolean isAttachWithoutTax() {
		return isAttachWithoutTax;
	}

	public void setAttachWithoutTax(boolean isAttachWithoutTax) {
		this.isAttachWithoutTax = isAttachWithoutTax;
	}

	/**
	 * BUアプリ一覧以外か否かの設定.
	 * @param isNotBuAppList BUアプリ一覧以外か否か
	 */
	public void setNotBuAppListMode(boolean isNotBuAppList) {
		// Picks which TextView setNotInstalledDownloadLabels writes to. On smartphones it also
		// removes the button background in the not-installed branches.
		this.isNotBuAppList = isNotBuAppList;
	}
	
	/**
	 * 372用の背景を使う設定.
	 */
	public void set372() {
		// No method sets the flag back to false, so an instance keeps the 372 background once this
		// is called.
		this.is372 = true;
	}
	
	/**
	 * 背景を削除
	 * 
	 * @param rll
	 */
	private void setBackgroundEmpty(View rll) {
		if (rll != null) {
			// A null drawable leaves the button with no background at all.
			rll.setBackgroundDrawable(null);
		}
	}
	/**
	 * ボタンの背景をセット
	 * 
	 */
	private void setBackgroundButton(View rll) {
		if (rll != null) {
			
			// Picks one of two selector drawables; the flag is read on every bind.
			if (is372) {
				rll.setBackgroundResource(R.drawable.square_button_selector_372);
			} else {
				rll.setBackgroundResource(R.drawable.square_button_selector);
			}
			
			// Detaches the drawable's callback, so the drawable no longer points back to this view
			// for invalidation.
			if (rll.getBackground() != null) {
				rll.getBackground().setCallback(null);
			}
		}
	}


	/**
	 * 更新アプリか否かの判定.
	 * @param appInfo 対象アプリインフォ
	 * @return 更新アプリの場合 はtrue、更新アプリでない場合はfalse
	 */
	private boolean existUpdateApp(ApplicationInfo appInfo) {

		// Installed version code as reported by KPackageManager for the package.
		int currentCode = pm.getVersionCodeWithStub( appInfo.getPackageName() );

		/** Web側バージョンコード */
		int remoteCode = 0;
		// If the remote code is not numeric, remoteCode stays 0 and the method returns false
		// unless the installed code is negative. Example: installed 5 with "abc" gives 5 < 0,
		// which is false.
		try {
			remoteCode = Integer.parseInt( appInfo.getApplicationVersionCode() );
		} catch (NumberFormatException e) {
			//DO NOTHING
		}

		// Strict comparison, so equal codes mean no update. Example: installed 5 with remote "7"
		// gives true; remote "5" gives false.
		if ( currentCode < remoteCode ) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * おすすめアプリ価格表示設定
	 * 
	 * @param context コンテキスト
	 * @param appInfo アプリ情報
	 * @param view 子供に金額ラベルが設定されているView
	 */
	public void setPriceLabelForRecommend(Context context, ApplicationInfo appInfo, View view) {

		// Overwrites the shared fields. The label setters read mContext and mAppInfo from here,
		// not from parameters.
		this.mContext = context;

		mAppInfo = appInfo;

		mView = view;

		pm = new KPackageManager(context);

		// The cast requires right_pane to be a RelativeLayout. Unlike setPriceLabel, this path
		// sets no button background.
		downloadButton = (RelativeLayout)mView.findViewById(R.id.right_pane);
		downloadButton.setEnabled(true);

		// Provide form is tested first, so a BU-exclusive app gets the exclusive label even when
		// its price type is "1". Comparing from the constant side avoids a NullPointerException
		// when a getter returns null. Download and install state are not checked on this path.
		if (String.valueOf(BU_EXCLUSIVE).equals(mAppInfo.getProvideForm()) ) {
			setBuExclisiveLabel(view);
		} else if (String.valueOf(FREE).equals(mAppInfo.getPriceType())) {
			setBuFreeLabel(view);
		} else {
			setBuAndSingleLabel(view, appInfo.getPrice());
		}
	}

	/**
	 * 価格設定
	 * 
	 * @param context コンテキスト
	 * @param appInfo アプリ情報
	 * @param view 子供に金額ラベルが設定されているView
	 * @param provideTarget 提供対象
	 */
	public void setPriceLabel(Context context, ApplicationInfo appInfo, View view, String provideTarget) {

		this.mContext = context;

		mAppInfo = appInfo;

		mView = view;

		pm = new KPackageManager(context);

		downloadButton = (RelativeLayout)mView.findViewById(R.id.right_pane);
		downloadButton.setEnabled(true);
		// The background is applied before the branches, because some not-installed branches
		// remove it again later.
		setBackgroundButton(downloadButton);

		// ダウンロードフラグをチェックし、ダウンロード済みとインストール済みの判定を行う
		boolean isDl = false;
		boolean isInstalled = false;
		// A flag other than exactly "1", including null, counts as not downloaded.
		String dlFlag = mAppInfo.getDownloadFlag();
		if (DOWNLOAD_FLAG_DOWNLOADED.equals(dlFlag)) {
			// ダウンロードフラグが立っているとき
			isDl = true;
		}
		// The && short-circuits, so the package lookup runs only when the download flag is set.
		if (isDl && pm.existsPackageWithStub(mAppInfo.getPackageName(), true)) {
			// インストール済みのとき
			isInstalled = true;
		}

		// Three cases: flagged and installed, flagged but not installed, and not flagged.
		if (isDl && isInstalled) {
			// ダウンロード済みかつインストール済み
			setInstalledDownloadLabels(mView, mAppInfo, provideTarget);
		} else if (dlFlag != null && dlFlag.equals(DOWNLOAD_FLAG_DOWNLOADED)) {
			// ダウンロードフラグチェック
			String priceStr = KStringUtil.getPriceStateText(mContext, pm, mAppInfo,provideTarget);
			// State is detected by comparing the display text with string resources. This works
			// only while getPriceStateText returns exactly these resources for those states.
			if (priceStr.equals(mContext.getString(R.string.price_downloading))) {
				// ダウンロード中
				setDownloadingLabels(mView, mAppInfo);
				// The button stays disabled while a download or install is in progress.
				downloadButton.setEnabled(false);
			} else if (priceStr.equals(mContext.getString(R.string.price_installing))) {
				// インストール中
				setInstallingLabels(mView, mAppInfo);
				downloadButton.setEnabled(false);
			} else {
				// ダウンロード済みのデータがあるか確認する
				ApkData apkdata =
					ApkInstallManager.getInstance().getApkDataExcludeSilent(mAppInfo.getPackageName());
				// A package whose ApkInstallManager entry is in DOWNLOAD state has been fetched
				// but not installed, so it gets the downloaded label instead of a price.
				if (apkdata != null
						&& apkdata.state == ApkInstallManager.InstallState.DOWNLOAD) {

					// ダウンロード済み（インストール未）
					setDownloadedLabels(mView, mAppInfo);
				} else {
					// On smartphones outside the BU list the background is dropped, so the price
					// shows as plain text rather than as a button.
					if (isNotBuAppList && KCheckUtil.isSmartPhone(context)) {
						setBackgroundEmpty(downloadButton);
					}

					setNotInstalledDownloadLabels(mView, priceStr, provideTarget);
				}
			}
		} else {
			// ダウンロードフラグが立っていないとき
			String priceStr = KStringUtil.getPriceStateText(mContext, pm, mAppInfo,provideTarget);
			// In the unflagged branch the downloaded text is tested first. The installing text is
			// not tested here, so it falls through to setNotInstalledDownloadLabels.
			if (priceStr.equals(mContext.getString(R.string.price_downloaded))) {
				// ダウンロード済み（インストール未）
				setDownloadedLabels(mView, mAppInfo);
			} else if (priceStr.equals(mContext.getString(R.string.price_downloading))) {
				// ダウンロード中
				setDownloadingLabels(mView, mAppInfo);
				downloadButton.setEnabled(false);
			} else {
				if (isNotBuAppList && KCheckUtil.isSmartPhone(context)) {
					setBackgroundEmpty(downloadButton);
				}

				setNotInstalledDownloadLabels(mView, priceStr, provideTarget);
			}
			
		}
	}

	/**
	 * 未インストール時のラベル設定.
	 * @param view 設定対象View
	 * @param priceStr 価格文字列.
	 * @param provideTarget 提供対象
	 */
	private void setNotInstalledDownloadLabels(View view, String priceStr, String provideTarget) {

		// Hides all slots before one of the two alternative text views is shown.
		setVisibility(view, View.GONE);
		TextView labelView;
		if (isNotBuAppList) {
			labelView = (TextView)view.findViewById(R.id.price_text_for_not_bu_app_list);
		} else {
			labelView = (TextView)view.findViewById(R.id.status_text_one_line);
		}

		labelView.setVisibility(View.VISIBLE);
		// Multi-line and centred, so longer price-state texts wrap inside the button.
		labelView.setSingleLine(false);
		labelView.setGravity(Gravity.CENTER);
		labelView.setText(
				KStringUtil.getPriceStateText(mContext, pm, mAppInfo, provideTarget)
		);

		if (isDetail) {
			setPriceSizeForDetail(labelView);
		}
	}

	/**
	 * すべての金額ラベルのVisivilityを一括設定する
	 * 
	 * @param view 金額ラベルが設定されたView
	 * @param visibility 設定する{@link View}定数
	 */
	private void setVisibility(View view, int visibility) {
		// Every id below must exist in the row layout; if any lookup returns null, the calls that
		// follow throw.
		TextView priceTag = (TextView)view.findViewById(R.id.price_tag);
		TextView priceTagBu = (TextView)view.findViewById(R.id.price_tag_bu);
		TextView priceTagBuExclusive = (TextView)view.findViewById(R.id.price_tag_bu_exclusive);
		TextView priceText = (TextView)view.findViewById(R.id.price_text);
		TextView statusText = (TextView)view.findViewById(R.id.status_text);
		// Same id as statusText, so both variables refer to one view.
		TextView statusTextTax = (TextView)view.findViewById(R.id.status_text);
		TextView statusTextFree = (TextView)view.findViewById(R.id.status_text_free);
		TextView statusDescriptionText = (TextView)view.findViewById(R.id.price_text_for_not_bu_app_list);
		TextView singleSymbol = (TextView)view.findViewById(R.id.status_text_one_line);

		// 押下不可でグレーにした文字色を元の色に戻す
		Object defaultColors = singleSymbol.getTag(R.id.status_text_one_line);
		if (defaultColors != null) {
			singleSymbol.setTextColor((ColorStateList)defaultColors);
		}

		statusTextTax.setVisibility(visibility);
		statusTextFree.setVisibility(visibility);
		priceText.setVisibility(visibility);
		priceTag.setVisibility(visibility);
		priceTagBuExclusive.setVisibility(visibility);
		priceTagBu.setVisibility(visibility);
		statusText.setVisibility(visibility);
		statusDescriptionText.setVisibility(visibility);
		singleSymbol.setVisibility(visibility);
	}

	/**
	 * インストール中ラベル設定
	 * 
	 * @param view 設定対象View
	 */
	private void setInstallingLabels(View view, ApplicationInfo mAppInfo) {

		// 全てのラベルを非表示にする
		setVisibility(view, View.GONE);

		// In-progress and installed states use only the single-line slot.
		TextView txt = (TextView)view.findViewById(R.id.status_text_one_line);

		txt.setVisibility(View.VISIBLE);
		txt.setText(mContext.getString(R.string.price_installing));

		if (isDetail) {
			setPriceSizeForDetail(txt);
		}
	}

	/**
	 * ダウンロード中ラベル設定
	 * 
	 * @param view 設定対象View
	 */
	private void setDownloadingLabels(View view, ApplicationInfo mAppInfo) {

		// 全てのラベルを非表示にする
		setVisibility(view, View.GONE);

		TextView txt = (TextView)view.findViewById(R.id.status_text_one_line);

		txt.setVisibility(View.VISIBLE);
		txt.setText(mContext.getString(R.string.price_downloading));

		if (isDetail) {
			setPriceSizeForDetail(txt);
		}
	}


	
	/**
	 * ダウンロード完了ラベル設定
	 * 
	 * @param view 設定対象View
	 */
	private void setDownloadedLabels(View view, ApplicationInfo mAppInfo) {

		// 全てのラベルを非表示にする
		setVisibility(view, View.GONE);

		TextView txt = (TextView)view.findViewById(R.id.status_text_one_line);

		txt.setVisibility(View.VISIBLE);
		// The downloaded-but-not-installed state shows the appdetail_download_status_free string.
		txt.setText(mContext.getString(R.string.appdetail_download_status_free));

		if (isDetail) {
			setPriceSizeForDetail(txt);
		}
	}

	/**
	 * インストール済みアプリのラベル設定
	 * 
	 * @param view 設定対象View
	 */
	private void setInstalledDownloadLabels(View view, ApplicationInfo mAppInfo, String provideTarget) {

		// Reads the price-state text again, because a download or install may be running even
		// though the package is installed.
		String priceStr = KStringUtil.getPriceStateText(mContext, pm, mAppInfo, provideTarget);

		if (priceStr.equals(mContext.getString(R.string.price_downloading))) {
			// ダウンロード中
			setDownloadingLabels(mView, this.mAppInfo);
			downloadButton.setEnabled(false);
		} else if (priceStr.equals(mContext.getString(R.string.price_installing))) {
			// インストール中
			setInstallingLabels(mView, this.mAppInfo);
			downloadButton.setEnabled(false);
		} else {
			ApkData apkdata =
				ApkInstallManager.getInstance().getApkDataExcludeSilent(mAppInfo.getPackageName());
			if (apkdata != null
					&& apkdata.state == ApkInstallManager.InstallState.DOWNLOAD) {
				// ダウンロード済みの場合
				setDownloadedLabels(view, mAppInfo);
			} else {
				// 全てのラベルを非表示にする
				setVisibility(view, View.GONE);

				TextView txt = (TextView)view.findViewById(R.id.status_text_one_line);

				txt.setVisibility(View.VISIBLE);

				String status;

				// A remote version newer than the installed one selects
				// install_update_not_available; otherwise install_update_available is shown.
				if (existUpdateApp(mAppInfo) == true) {
					status = mContext.getString(R.string.install_update_not_available);
				} else {
					status = mContext.getString(R.string.install_update_available);
					
					// 起動できるActivityがない場合は押下不可にする
					if ( pm.getMainActivityIntent(mAppInfo.getPackageName()) == null ) {
						downloadButton.setEnabled(false);
						// The original colours are saved only on the first greying, so a second
						// pass cannot save grey over them.
						if (txt.getTag(R.id.status_text_one_line) == null) {
							txt.setTag(R.id.status_text_one_line, txt.getTextColors());
						}
						txt.setTextColor(mContext.getResources().getColor(R.color.gray));
					}
					
				}
				txt.setText(status);

				if (isDetail) {
					setPriceSizeForDetail(txt);
				}
			}
		}
	}

	/**
	 * BU対象かつ単品対象のときのラベル設定
	 * 
	 * @param view 設定対象View
	 * @param price 価格
	 */
	private void setBuAndSingleLabel(final View view, final String price) {

		// 全てのラベルを非表示にする
		setVisibility(view, View.GONE);

		// Builds the price text as the price followed by the currency sign, for example "300" plus
		// the sign.
		String deviceNm = price + mContext.getString(R.string.currency_sign);

		TextView priceTagBu = (TextView)view.findViewById(R.id.price_tag_bu);

		TextView statusText = (TextView)view.findViewById(R.id.status_text);
		TextView priceTag = (TextView)view.findViewById(R.id.price_tag);
		TextView priceText = (TextView)view.findViewById(R.id.price_text);

		priceTagBu.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.VISIBLE);
		priceTag.setVisibility(View.VISIBLE);
		priceText.setVisibility(View.VISIBLE);

		statusText.setText(mContext.getString(R.string.bu_paid_unit_common_attribute));
		priceTag.setText(mContext.getString(R.string.bu_paid_unit_common_tag));

		// Price types "6" and "4" put the monthly label before the price; "7" shows only the point
		// label with no amount; any other type shows the bare price. Example: type "4" with price
		// "300" gives monthly_label + "300" + currency sign.
		if (mAppInfo.getPriceType().equals(PRICE_TYPE_MONTH_PACK) ||
				mAppInfo.getPriceType().equals(PRICE_TYPE_MONTHLY)) {
			priceText.setText(mContext.getString(R.string.monthly_label)+ deviceNm);
		} else if ((mAppInfo.getPriceType().equals(PRICE_TYPE_POINT))) {
			priceText.setText(mContext.getString(R.string.point_label));
		} else {
			priceText.setText(deviceNm);
		}

		// Price is right-aligned and the tag left-aligned, so the two sit at opposite ends of the
		// row.
		priceText.setGravity(Gravity.RIGHT);
		priceTag.setGravity(Gravity.LEFT);

		if (isDetail) {
			// In detail mode the text size shrinks and the price gets a fixed width from
			// resources.
			setPriceSizeForDetail(priceTag, priceText, statusText);
			changeLayoutWidth(priceText);
		}
	}

	/**
	 * BU限定のときのラベル設定
	 * 
	 * @param view 設定対象View
	 */
	private void setBuExclisiveLabel(final View view) {

		// 全てのラベルを非表示にする
		setVisibility(view, View.GONE);

		TextView priceTagBu = (TextView)view.findViewById(R.id.price_tag_bu);
		TextView priceTagExclusive = (TextView)view.findViewById(R.id.price_tag_bu_exclusive);
		TextView statusTextTax = (TextView)view.findViewById(R.id.status_text);

		priceTagBu.setVisibility(View.VISIBLE);
		statusTextTax.setVisibility(View.VISIBLE);
		priceTagExclusive.setVisibility(View.VISIBLE);

		statusTextTax.setText(mContext.getString(R.string.bu_exclusive_attribute));
		priceTagExclusive.setText(mContext.getString(R.string.bu_exclusive_tag));

		// Centred because the exclusive tag is the only tag shown next to the status text.
		priceTagExclusive.setGravity(Gravity.CENTER);

		if (isDetail) {
			setPriceSizeForDetail(statusTextTax, priceTagExclusive);
		}
	}

	/**
	 * BU無料のときのラベル設定
	 * 
	 * @param view 設定対象View
	 */
	private void setBuFreeLabel(final View view) {

		// 全てのラベルを非表示にする
		setVisibility(view, View.GONE);

		TextView priceTagBu = (TextView)view.findViewById(R.id.price_tag_bu);
		TextView priceTagExclusive = (TextView)view.findViewById(R.id.price_tag_bu_exclusive);
		TextView statusTextTax = (TextView)view.findViewById(R.id.status_text);

		priceTagBu.setVisibility(View.VISIBLE);
		statusTextTax.setVisibility(View.VISIBLE);
		priceTagExclusive.setVisibility(View.VISIBLE);

		statusTextTax.setText(mContext.getString(R.string.bu_exclusive_attribute));
		// Same attribute text as the BU-exclusive label; only the tag text differs.
		priceTagExclusive.setText(mContext.getString(R.string.bu_free_tag));

		priceTagExclusive.setGravity(Gravity.CENTER);

		if (isDetail) {
			setPriceSizeForDetail(statusTextTax, priceTagExclusive);
		}
	}

	/**
	 * インストールラベル設定
	 * 
	 * @param view 設定対象View
	 */
	public void setInstallLabel(final View view) {

		// 全てのラベルを非表示にする
		setVisibility(view, View.GONE);

		// Public, but it reads mContext, so an entry call must have run first or getString fails
		// on a null context.
		TextView statusTextTax = (TextView)view.findViewById(R.id.status_text);
		TextView priceTag = (TextView)view.findViewById(R.id.price_tag);

		statusTextTax.setVisibility(View.VISIBLE);
		statusTextTax.setText(mContext.getString(R.string.install_label));

		priceTag.setGravity(Gravity.LEFT);
		// Only the status text is shown, centred in the button.
		statusTextTax.setGravity(Gravity.CENTER);

		if (isDetail) {
			setPriceSizeForDetail(statusTextTax);
		}
	}

	/**
	 * ダウンロード済みラベル設定
	 * 
	 * @param view 設定対象View
	 */
	public void setDownloadCompleteLabel(final View view) {

		// 全てのラベルを非表示にする
		setVisibility(view, View.GONE);

		TextView statusTextTax = (TextView)view.findViewById(R.id.status_text);
		TextView priceTag = (TextView)view.findViewById(R.id.price_tag);

		statusTextTax.setVisibility(View.VISIBLE);
		// Uses the price_downloaded string, not the appdetail string that setDownloadedLabels
		// uses.
		statusTextTax.setText(mContext.getString(R.string.price_downloaded));

		priceTag.setGravity(Gravity.LEFT);
		statusTextTax.setGravity(Gravity.CENTER);

		if (isDetail) {
			setPriceSizeForDetail(statusTextTax);
		}
	}


	/**
	 * アプリ詳細表示時に価格ラベルのテキストサイズを変更
	 * @param priceLabels 価格表示
	 */
	private void setPriceSizeForDetail(TextView... priceLabels) {
		// Returns early outside detail mode, so callers may call it without checking the flag.
		if (!isDetail) {
			return;
		}
		for (TextView priceLabel : priceLabels) {
			// Sizes are in density-independent pixels, so the text scales the same on all screen
			// densities.
			priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DETAIL_PRICE_TEXT_DP_SIZE);
		}
	}

	/**
	 * リクエストされたViewの幅を変える
	 * @param priceLabels 価格表示
	 */
	private void changeLayoutWidth(TextView... priceLabels) {
		if (!isDetail) {
			return;
		}
		// getDimension returns pixels as a float, and the cast below drops the fractional part,
		// for example 120.75 becomes 120.
		float width = mContext.getResources().getDimension(R.dimen.detail_price_width_for_bu_and_single_app);
		for (TextView priceLabel : priceLabels) {
			// Changes the existing LayoutParams in place, so each label must already have layout
			// params from inflation.
			priceLabel.getLayoutParams().width = (int)width;
		}
	}
}
