package com.lanretix.market.activity;

import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.TimingLogger;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.alml.service.ResignMonthlyAccountProtocol;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.ScrollTextView;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.RepeatedlyClickValidator;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen for one application's details; as a LogicCallback it gets every cancelled or failed logic
 * result, and several of those paths reset the pre-download flags and redraw the progress area and
 * buttons.
 */
public class ActivityDetail extends ActivityBase implements View.OnClickListener, LogicCallback {

	/**
	 * Stored in an image request's parameter under KEY_IMAGE_TYPE, so a returning image is routed
	 * to the right view.
	 */
	private enum GET_IMAGE_TYPE {
		TYPE_ICON,
		TYPE_SCREENSHOT,
		TYPE_RECOMMEND,
		TYPE_PACKLIST
	}

	private ScrollTextView applicationName = null;			// アプリ名
	private TextView applicationVersion = null;		// バージョン
	private TextView dataSize = null;				// データサイズ
	private TextView supportVersion = null;					// サポートOS
	private TextView supportVersionUpper = null;					// サポートOS上限
	private TextView releaseDate = null;					// 掲載開始日
	private String copyProtection = null;
	private String installLocation = null;
	private TextView contents = null;				// 商品説明本文
	private TextView campaign = null;				// キャンペーン
	private TextView coolingOff = null;				// クーリングオフ
	private TextView agreement = null;				// 利用規約
	private ScrollTextView creator = null;				// 著作者
	private Button creatorSite = null;
	private Button creatorAsk = null;
	private ImageView icon = null;							// アプリアイコン
	private View certifiedMark = null;				// KDDI認定マーク
	private RelativeLayout download = null;					// 右下領域
	private Button detailBuButton;							// Pontaパスボタン
	private Button downloadBehind = null;
	private String downloadUrl = null;
	private String binaryHash = null;
	private Button updateButton = null;
	private Button bootApplicationButton = null;
	private Button uninstallButton = null;
	private View latestVersionText = null;			// 最新バージョンテキスト
	private Button dlCancelBtn = null;				// ダウンロードキャンセルボタン
	private Button dlRetryBtn = null;				// ダウンロードリトライボタン
	private Button installBtn = null;				// インストールボタン
	private Button resignBtn = null;				// 月額解約ボタン
	private ResignMonthlyAccountProtocol mResignHelper= null;
	private Button tryBtn = null;					// お試しボタン
	private Button optionBtn = null;				// オプションボタン
	private LinearLayout packListTitle = null;				// パックリスト表示
	private CheckBox autoUpdateCheckBox = null;		// 自動アップデート
	private Button badReport = null;				// 不良品報告ボタン
	private LinearLayout layoutScreenshot = null;	// スクリーンショットレイアウト
	private LinearLayout layoutRecommended = null;	// 関連おすすめレイアウト
	private RepeatedlyClickValidator rcv;
	private boolean hasPermissionList = false;		// パーミッションリスト取得完了
	private boolean predownloading = false;			// 先読み済み状態
	private boolean predownloadCancel = false;		// 先読みキャンセル済み状態
	private DownloadUtil mDownloadUtil = null;
	private String beforeInstallAppId = null;
	private TimingLogger mTimingLogger = null;

	/**
	 * ウォレットモードへの移行を行う
	 * @param walletFlg ウォレットモードか否か
	 */
	public void setWalletMode(boolean walletFlg) {
		LinearLayout detailLayout = (LinearLayout) findViewById(R.id.detail_layout);
		FrameLayout walletLayout = (FrameLayout) findViewById(R.id.wallet_layout);

		// Exactly one of the detail and wallet layouts is visible; the tab buttons show only
		// outside wallet mode.
		if (walletFlg) {
			detailLayout.setVisibility(View.GONE);
			walletLayout.setVisibility(View.VISIBLE);
			setVisibilityTabButtons(View.GONE);
		} else {
			detailLayout.setVisibility(View.VISIBLE);
			walletLayout.setVisibility(View.GONE);
			setVisibilityTabButtons(View.VISIBLE);
		}
	}
	
	/**
	 * ダウンロードを実行する
	 */
	private void execDownload(String dlUrl, String cpProtection, String location, 
			String hash, String rootType, String dt) {
		// Kept on the activity so the last requested download's values remain available after this
		// call.
		this.copyProtection = cpProtection;
		this.installLocation = location;
		this.downloadUrl = dlUrl;
		this.binaryHash = hash;

		// 先読み状態とキャンセル状態を初期化
		predownloading = false;
		predownloadCancel = false;

		// When startDownload reports false, the screen is redrawn at once so it matches the
		// cleared pre-download flags.
		if(startDownload(dlUrl, hash, rootType, dt) == false){

			updateProgressArea();
			updateButtons();

		}
	}

	/**
	 * ロジックのキャンセル通知を処理する
	 * 
	 * @param logicType ロジック種別
	 * @param param ロジックからのcallbackパラメータ
	 */
	@Override
	public void taskCancelCallback(LogicType logicType, LogicParameter param) {
		// A null result carries no code, so it is ignored.
		if (param == null) {
			return;
		}
		int errorId = param.getResultCode();

		// 認証エラー
		if(errorId == 533){
			// Handled as an authentication failure for every logic type: all queued retries are
			// dropped first.
			logicManager.removeAllRetryQueue();

			if (LogicType.POST_APP_DOWNLOAD == logicType) {
				// リトライキューを追加
				if(KStaticInfo.usesAst() && !this.isRetryMarketAuthError){
					logicManager.setRetryQueue(logicType, this, param);
				}

				this.recoverAuthError(this, getAuthErrorId(logicType,param), true, false);
				predownloading = false;
				predownloadCancel = false;
				updateProgressArea();
				updateButtons();
			}

			// Releases the repeated-click guard for the app so the user can tap again.
			rcv.removeAppId(beforeInstallAppId);

			return;
		}

		switch (logicType) {
		case GET_APPLICATION_DETAIL:
			// Any code other than -1 closes the screen; -1 keeps it open in mode 1.
			if (errorId != -1) {
				this.finish();
				return;
			}
			setScreenMode(1);
			break;
		case GET_PERMISSION_LIST:
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "GetPermissionList\u5b8c\u4e86\u901a\u77e5");
			// The permission list is treated as missing, but the screen is still drawn and the
			// queue restarted so later requests keep running.
			this.hasPermissionList = false;
			((ImageView) findViewById(R.id.detail_permission_more_button)).setVisibility(View.GONE);
			startUpdateScreen();
			// queueを再開する
			logicManager.startQueue();
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "\u753b\u9762\u8868\u793a");
			KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
			// The logger is ended and dropped, so a later call here passes null to KLog.
			mTimingLogger = null;
			break;
		case GET_RELATE_RECOMMENDED:
			// ロード中表示
			View layout = this.layoutRecommended.findViewById(10000);
			// ロードを消す
			if (layout != null) {
				this.layoutRecommended.removeView(layout);
			}
			break;
		case GET_IMAGE:
			Drawable draw = (Drawable) param.get("drawable");
			// The parameter must carry a GET_IMAGE_TYPE; a switch on null throws. Recommend and
			// pack-list images are ignored on this path.
			switch ((GET_IMAGE_TYPE) param.get("KEY_IMAGE_TYPE")) {
			case TYPE_ICON:
				icon.setScaleType(ImageView.ScaleType.FIT_XY);
				icon.setImageDrawable(draw);
				if (draw != null) {
					// Detaches the drawable from its ImageView, so the drawable no longer triggers
					// redraws of that view.
					draw.setCallback(null);
				}
				break;
			case TYPE_SCREENSHOT:
				// Must be an existing child index of layoutScreenshot.
				int indexShot = (Integer) param.get("KEY_INDEX_SCREENSHOT");
				ImageView img = new ImageView(getApplicationContext());
				img.setImageDrawable(draw);
				if (draw != null) {
					draw.setCallback(null);
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// 該当位置の表示を画像に差し替える
				layoutScreenshot.removeViewAt(indexShot);
				layoutScreenshot.addView(img, indexShot, params);
				break;
			default:
				break;
			}
			break;
		case POST_APP_DOWNLOAD:
			// -1 clears the pre-download state and releases the click guard.
			if (-1 == errorId) {
				// 先読み状態を解除
				predownloading = false;
				predownloadCancel = false;
				updateProgressArea();
				updateButtons();
				rcv.removeAppId(beforeInstallAppId);
			} else if (errorId == 501 || errorId == 534 
					|| errorId == 536 || errorId == 589) {
				// Each of these codes gets its own dialog; the screen stays open and the click
				// guard is kept.
				if (501 == errorId) {
					showNoPcRelationDialog();
				} else if (534 == errorId) {
					showAuthErrorDialog(null);
				} else if (536 == errorId) {
					showCocoaCannotAuthErrorDialog(null);
				} else if (589 == errorId) {
					showDeisyLockError(null);
				}
				// 先読み状態を解除
				predownloading = false;
				predownloadCancel = false;
				updateProgressArea();
				updateButtons();
				return;
			} else {
				// Any other code closes the screen.
				this.finish();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 関連おすすめアプリの画像を設定する
	 * @param param ロジックからのcallbackパラメータ
	 */
	private void setRecommendImage(LogicParameter param) {
		// KEY_INDEX_RECOMMEND holds a view id looked up on the whole activity, not a child index.
		RelativeLayout reLayout = (RelativeLayout) findViewById((Integer) param
				.get("KEY_INDEX_RECOMMEND"));
		ImageView imageView = (ImageView) reLayout.findViewById(R.id.appitem_icon);
		Drawable draw = (Drawable) param.get("drawable");
		imageView.setImageDrawable(draw);
		if (draw != null) {
			draw.setCallback(null);
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		if (params != null) {
			// getDimension returns float pixels; the cast truncates, e.g. 48.7 becomes 48. The
			// icon is forced square.
			int imageSize = (int) getResources().getDimension(R.dimen.detail_recommend_icon);
			params.height = imageSize;
			params.width = imageSize;
		}
	}

	/**
	 * パックリストアプリの画像を設定する
	 * @param param ロジックからのcallbackパラメータ
	 */
	private void setPacListImage(LogicParameter param) {
		// KEY_INDEX_PACKAPP is likewise a view id.
		LinearLayout reLayout = (LinearLayout) findViewById((Integer) param
				.get("KEY_INDEX_PACKAPP"));
		ImageView imageView = (ImageView) reLayout.findViewById(R.id.detail_pack_list_item_app_image);
		Drawable draw = (Drawable) param.get("drawable");
		imageView.setImageDrawable(draw);
		if (draw != null) {
			draw.setCallback(null);
		}
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		if (params != null) {
			int imageSize = (int) getResources().getDimension(R.dimen.detail_pack_app_icon);
			params.height = imageSize;
			params.width = imageSize;
		}
	}
	
	/**
	 * 画面にイベント処理を設定する.
	 */
	private void init() {
		icon = (ImageView) this.findViewById(R.id.detail_icon);

		certifiedMark = this.findViewById(R.id.detail_kddicertified);

		applicationName = (ScrollTextView) this.findViewById(R.id.detail_appname);

		creator = (ScrollTextView) this.findViewById(R.id.detail_authorname);

		// アプリ紹介文章
		contents = (TextView) this.findViewById(R.id.detail_explain);
		// アプリ紹介の詳細ボタン
		ImageView img = (ImageView) findViewById(R.id.detail_explain_more_button);
		img.setOnClickListener(this);
		img = (ImageView) findViewById(R.id.detail_permission_more_button);
		img.setOnClickListener(this);

		campaign = (TextView) this.findViewById(R.id.detail_campaign_message);

		applicationVersion = (TextView) this.findViewById(R.id.detail_version);
		dataSize = (TextView) this.findViewById(R.id.detail_size);
		supportVersion = (TextView) this.findViewById(R.id.detail_support_os);
		supportVersionUpper = (TextView) this.findViewById(R.id.detail_support_os_upper);
		this.releaseDate = (TextView) this.findViewById(R.id.detail_start);
		coolingOff = (TextView) this.findViewById(R.id.detail_about_coolingoff);
		coolingOff.setOnClickListener(this);
		agreement = (TextView) this.findViewById(R.id.detail_agreement);
		agreement.setOnClickListener(this);

		layoutScreenshot = (LinearLayout) findViewById(R.id.screenshot);
		layoutRecommended = (LinearLayout) findViewById(R.id.detail_recommended);

		//ボトム
		// 自動アップデートチェックボックス
		autoUpdateCheckBox = (CheckBox) findViewById(R.id.detail_auto_update);
		autoUpdateCheckBox.setOnClickListener(this);
		// お試しボタン
		this.tryBtn = (Button) this.findViewById(R.id.detail_try);
		tryBtn.setOnClickListener(this);
		// オプションボタン
		this.optionBtn = (Button) this.findViewById(R.id.detail_option);
		optionBtn.setOnClickListener(this);
		// パックリストボタン
		this.packListTitle = (LinearLayout) this.findViewById(R.id.detail_pack_title_layout);
		packListTitle.setOnClickListener(this);
		//不良品報告
		this.badReport = (Button) this.findViewById(R.id.detail_bad_report);
		badReport.setOnClickListener(this);

		//クリエイタ提供情報
		creatorSite = (Button) findViewById(R.id.detail_show_site);
		creatorSite.setOnClickListener(this);
		creatorAsk = (Button) findViewById(R.id.detail_send_mail);
		creatorAsk.setOnClickListener(this);

		// 右下領域
		this.download = (RelativeLayout) this.findViewById(R.id.right_pane);
		downloadBehind = (Button) this.findViewById(R.id.detail_download_behind);
		// レイアウトのクリックイベント
		download.setOnClickListener(this);
		downloadBehind.setOnClickListener(this);
		// 選択肢ボタン（フッタボタン）
		Button installFooterButton = (Button) this.findViewById(R.id.detail_installed_action_button);
		installFooterButton.setOnClickListener(this);

		// Pontaパスボタン
		addDetailBuButton();

		// アップデートボタン
		updateButton = (Button) this.findViewById(R.id.detail_update);
		updateButton.setOnClickListener(this);
		// ブートボタン
		bootApplicationButton = (Button) this.findViewById(R.id.detail_boot_application);
		bootApplicationButton.setOnClickListener(this);
		// アンインストールボタン
		uninstallButton = (Button) this.findViewById(R.id.detail_uninstall);
		uninstallButton.setOnClickListener(this);

		// 月額解約ボタン
		{
			resignBtn = (Button) this.findViewById(R.id.detail_app_resign);
			resignBtn.setOnClickListener(this);

			// Created after the base fields it receives, logicManager and dialogManager, are in
			// place.
			mResignHelper = new ResignMonthlyAccountProtocol(this, logicManager, dialogManager);
			mResignHelper.setEventListener(mResignEventListener);
		}

		// 最新バージョンテキスト
		this.latestVersionText = this.findViewById(R.id.detail_latest_version);
		// ダウンロードキャンセルボタン
		dlCancelBtn = (Button) this.findViewById(R.id.detail_dl_cancel);
		dlCancelBtn.setOnClickListener(this);
		// ダウンロードリトライボタン
		dlRetryBtn = (Button) this.findViewById(R.id.detail_dl_retry);
		dlRetryBtn.setOnClickListener(this);
		// インストールボタン
		installBtn = (Button) this.findViewById(R.id.detail_dl_install);
		installBtn.setOnClickListener(this);

		ArrayList<Integer> buttonId = new ArrayList<Integer>();
		buttonId.add(R.id.detail_show_site);
		buttonId.add(R.id.detail_send_mail);
		buttonId.add(R.id.detail_bad_report);
		buttonId.add(R.id.detail_about_coolingoff);
		buttonId.add(R.id.detail_agreement);
		// These views are registered as the left-edge views.
		setLeftEdgeViewsID(buttonId);

		this.mDownloadUtil = new DownloadUtil(this, deviceInfoWrapper, logicManager, marketAuthManager, dialogManager, this);
		// Downloads started from this screen are flagged as recommend downloads.
		mDownloadUtil.setIsRecommend(true);

		// Ponta用リンク
		TextView buyOther = (TextView) this.findViewById(R.id.detail_buy_other);
		Pattern pattern = Pattern.compile("Ponta\u30d1\u30b9");
		String scheme = getString(R.string.appdetail_smart_pass_link);
		// The filter ignores the matched text, so every match links to the same resource URL;
		// since that URL already begins with the scheme, Linkify adds no prefix.
		Linkify.addLinks(buyOther, pattern, scheme, null, new Linkify.TransformFilter(){
			@Override
			public String transformUrl(Matcher match, String url) {
				return getString(R.string.appdetail_smart_pass_link);
			}
		});
	}

	/**
	 * Pontaパスボタンを設定する
	 */
	private void addDetailBuButton() {
		// Label is the fixed prefix followed by the resource text; the button is always enabled
		// here.
		String smartPassBtText = "Ponta\u30d1\u30b9" + getResources().getString(R.string.detail_test_button_label);
		detailBuButton = (Button) this.findViewById(R.id.detail_bu_button);
		detailBuButton.setOnClickListener(this);
		detailBuButton.setText(smartPassBtText);
		detailBuButton.setEnabled(true);
	}


}
