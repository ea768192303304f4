package com.lanretix.market.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.ui.BuRegistrationManager;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.ui.ScrollTextView;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.util.PassdayUtil;
import com.lanretix.market.util.RepeatedlyClickValidator;
import com.lanretix.market.xml.XPermission;
import java.util.Iterator;

public class ActivityDetail extends ActivityBase implements View.OnClickListener, LogicCallback {

	//=====================================================================
	// インナークラス
	//=====================================================================
	/**
	 * エラー種別
	 */
	private enum ERROR_TYPE {
		TYPE_ERROR_NOTHING,		// エラーなし
		TYPE_NOT_SUPPORT,		// 未対応端末
		TYPE_NOT_PUBLIC,		// 非公開状態のアプリ
		TYPE_SERVICE_END,		// サービス終了したアプリ
		TYPE_FORCE_RESIGN,		// 自動解約待ちアプリ
	}
	/**
	 * 画像取得種別
	 */
	private enum GET_IMAGE_TYPE {
		TYPE_ICON,				// アイコン
		TYPE_SCREENSHOT,		// スクリーンショット
		TYPE_RECOMMEND,			// おすすめアプリ
		TYPE_PACKLIST,			// パックアプリ
	}

	/**
	 * 2つのテキストビューのうち大きい方の値に合わせてスクロールを開始する
	 */
	private class DelayScrollStarter extends ScrollTextView.OnLayoutStarter {
		private ScrollTextView base = null;
		private ScrollTextView second = null;
		
		public DelayScrollStarter(ScrollTextView base, ScrollTextView second) {
			this.base = base;
			this.second = second;
		}

		@Override
		public int getJumpPosition() {
			// Taking the larger value from both text views makes them jump, stop and start at the
			// same positions. Whether scrolling happens at all depends on base alone.
			return Math.max(base.getDefaultJumpPosition(), second.getDefaultJumpPosition());
		}

		@Override
		public int getLeftLimit() {
			return Math.max(base.getDefaultLeftLimit(), second.getDefaultLeftLimit());
		}

		@Override
		public boolean isScroll() {
			return base.isOverWidth();
		}

		@Override
		public int getDurationRate() {
			return 10;
		}

		@Override
		public int getStartPosition() {
			return Math.max(base.getWidth(), second.getWidth());
		}
	}

	//=====================================================================
	// メンバ変数
	//=====================================================================
	/** 提供先情報 */
	private String provideTarget = null;
	/** 注意文表示ビュー */
	private LinearLayout layoutWarning = null;
	/** 関連アプリダウンロードのレイアウト */
	private RelativeLayout relateDownloadLayout = null;
	/** アプリケーション情報 */
	private ApplicationInfo appInfo = null;
	/** 関連アプリケーション情報 */
	private ApplicationInfo mRelatedAppInfo = null;

	/** アイコン */
	private ImageView icon = null;
	/** 認定マーク */
	private View certifiedMark = null;

	/** ダウンロードボタン */
	private RelativeLayout download		= null;
	/** ダウンロードボタン */
	private Button downloadBehind		= null;
	/** 更新ボタン */
	private Button updateButton		 	= null;
	/** 起動ボタン */
	private Button bootApplicationButton= null;
	/** アンインストールボタン */
	private Button uninstallButton	  	= null;
	/** 最新バージョンのテキスト */
	private View latestVersionText		= null;
	/** ダウンロードキャンセルボタン */
	private Button dlCancelBtn			= null;
	/** ダウンロードリトライボタン */
	private Button dlRetryBtn			= null;
	/** インストール開始ボタン */
	private Button installBtn			= null;
	/** 解約ボタン */
	private Button resignBtn            = null;
	/** 試用ボタン */
	private Button tryBtn				= null;
	/** オプション画面へのリンク */
	private Button optionBtn			= null;
	/** パックアプリリストのタイトル */
	private LinearLayout packListTitle	= null;

	/** 「自動更新対象に追加」チェックボックス */
	private CheckBox autoUpdateCheckBox	= null;
	/** 「コメントを送る」ボタン */
	private Button sendComment			= null;
	/** 不適切報告ボタン */
	private Button badReport			= null;
	/** スクリーンショットのレイアウト */
	private LinearLayout layoutScreenshot = null;
	/** おすすめアプリのレイアウト */
	private LinearLayout layoutRecommended = null;
	/** おすすめアプリ一覧の表示数 */
	private int recommendAppCount = 0;
	/** アプリ公開可否 */
	private String publicFlg = null;
	/** アプリ非公開可否 */
	private String delFlg = null;

	/** 連打防止 */
	private RepeatedlyClickValidator rcv;
	/** パッケージ情報 */
	private KPackageManager pm = null;

	/**　ダウンロード処理クラス*/
	private DownloadUtil mDownloadUtil = null;

	private String beforeInstallAppId = null;
	private String lastProvideTarget = null;
	/**
	 * Cancelling the resign password entry does nothing on this screen.
	 */
	private PasswordAuthViewManager.CancelListener mResignEnterCancelListener = new PasswordAuthViewManager.CancelListener() {

		@Override
		public void onCancel() {
		}
	};

	private BuRegistrationManager mBuRegistrationManager = null;

	//=====================================================================
	// メソッド
	//=====================================================================

	private void showUnmountExternalStrageDialog() {
		// Posting to the current thread's looper shows the dialog after the message now running
		// has finished, not during it.
		Handler handler = new Handler(Looper.myLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				dialogManager.showDialog(DialogType.UNAVAILABLE_STORAGE,
				new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
						// The app ID is removed from the repeated-click validator only when the
						// dialog finishes, so the same app can be started again.
						if (urge.equals(DIALOG_URGE.DIALOG_URGE_FINISH)) {
							rcv.removeAppId(beforeInstallAppId);
						}
					}	
				}, null);
			}
		});
	}

	/**
	 * 未サポート端末で動作アプリかどうかを判定する
	 * @return 判定結果(true:未サポート, false:未サポートでない)
	 */
	private boolean isNotSupportApp() {
		// 注意文があり、非公開・サービス終了・自動解約待ちでない場合は未サポート
		if (layoutWarning != null && layoutWarning.getChildCount() > 0 && !("9".equals(publicFlg))
				&& !("9".equals(delFlg)) && !("99".equals(publicFlg)) && !("99".equals(appInfo.getPacMonthlyAccountFlg()))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * エラーの種別を取得
	 * @return エラーの種別
	 */
	private ERROR_TYPE getErrorType() {
		// Order of priority: unsupported device first, then not public (either flag "9"), then
		// service ended (public flag "99"), then waiting for automatic cancellation (monthly flag
		// "99"). If none applies, the result stays TYPE_ERROR_NOTHING.
		ERROR_TYPE type = ERROR_TYPE.TYPE_ERROR_NOTHING;
		// エラーなし
		if (isNotSupportApp()) {
			// 端末非対応
			type = ERROR_TYPE.TYPE_NOT_SUPPORT;
		} else {
			if ("9".equals(appInfo.getPublicFlag()) || "9".equals(appInfo.getDelFlag())) {
				// 非公開状態
				type = ERROR_TYPE.TYPE_NOT_PUBLIC;
			} else if ("99".equals(appInfo.getPublicFlag())) {
				// サービス終了
				type = ERROR_TYPE.TYPE_SERVICE_END;
			} else if ("99".equals(appInfo.getPacMonthlyAccountFlg())) {
				// 自動解約待ち
				type = ERROR_TYPE.TYPE_FORCE_RESIGN;
			}
		}
		return type;
	}

	/* (非 Javadoc)
	 * @see com.lanretix.market.activity.ActivityBase#onDestroySafety()
	 */
	@Override
	protected void onDestroySafety() {
		// The handler field is cleared before clean() and the reference dropped after it. The null
		// check lets a second call pass without work.
		if(mDownloadUtil != null) {
			mDownloadUtil.mDownloadHandler = null;
			mDownloadUtil.clean();
			mDownloadUtil = null;
		}
		// Dropping the listeners lets this activity's callbacks be released with it.
		installEventListener = null;
		mResignEnterPwListener = null;
		mResignEnterCancelListener = null;
		mEnterPwListener = null;
		mEnterCancelListener = null;
		mResignEnterPwListener = null;
		mResignEventListener = null;
		buRegistrationCallBack = null;
		cleanupView(icon);
		cleanupView(certifiedMark);
		cleanupView(download);
		cleanupView(downloadBehind);
		cleanupView(updateButton);
		cleanupView(bootApplicationButton);
		cleanupView(uninstallButton);
		cleanupView(latestVersionText);
		cleanupView(dlCancelBtn);
		cleanupView(dlRetryBtn);
		cleanupView(installBtn);
		cleanupView(resignBtn);
		cleanupView(tryBtn);
		cleanupView(optionBtn);
		cleanupView(packListTitle);
		cleanupView(sendComment);
		cleanupView(badReport);
		cleanupView(layoutScreenshot);
		cleanupView(layoutRecommended);
		LinearLayout recommendList = (LinearLayout) findViewById(R.id.detail_recommended_app);
		cleanupView(recommendList);
		// 最後に追加されたおすすめアプリのビュー(IDは30000からの連番)
		RelativeLayout r = (RelativeLayout) recommendList.findViewById(30000 + recommendAppCount -1);
		if(r != null) {
			cleanupView(r);
			RelativeLayout rightPain = (RelativeLayout) r.findViewById(R.id.right_pane);
			if(rightPain != null) {
				cleanupView(rightPain);
			}
		}
	}

	/**
	 * 同一端末で動作するかを判定する.
	 *
	 * <pre>
	 * 下記の場合、falseを返す。
	 * nowInstallVersion, bakVersionどちらかがの未入力。
	 * </pre>
	 *
	 * @param nowInstallVersion 端末のバージョン
	 * @param bakVersion アップデート版のバージョン
	 * @return true:アップデート版を同一機種で利用できる, false:できない
	 */
	private boolean checkSameSupportVersion(String nowInstallVersion, String bakVersion) {
		// A null or empty value on either side gives false. Otherwise only an exact string match
		// counts, so "1.0" and "1.00" differ.
		if (TextUtils.isEmpty(nowInstallVersion) || TextUtils.isEmpty(bakVersion)) {
			return false;
		}
		return nowInstallVersion.equals(bakVersion);
	}
	/**
	 * 権限情報からHTMLを作成する。
	 *
	 * @param itrPermission 権限情報のリスト
	 * @return HTML文字列
	 */
	private String createPermissionHtml(Iterator<XPermission> itrPermission)
	{
		final StringBuilder htmlBuilder = new StringBuilder();

		htmlBuilder.append("<html>");
		// CSS定義
		htmlBuilder.append("<head><style>");
		htmlBuilder.append("body{padding: 10px;}");
		htmlBuilder.append("table{width: 100%; margin: 0px 10px 8px 10;}");
		htmlBuilder.append("</style></head>");
		htmlBuilder.append("<body>");
		// 前書き
		htmlBuilder.append("<table><tr><td style='font-size:12px'>");
		htmlBuilder.append(getResources().getString(R.string.permission_explain));
		htmlBuilder.append("</td></tr></table>");
		// Starting from the empty string means no rule is drawn before the first group. After
		// that, a rule is drawn each time the level changes, so levels 1,1,0 give one rule and
		// 1,0,1 give two. Grouped input gives one rule between groups.
		String oldDangerLevel = "";
		
		while (itrPermission.hasNext()) {
			final XPermission permission = itrPermission.next();
			final String newDangerLevel = permission.level;
			// 危険レベルが変わったときは、線を引く
			if (!oldDangerLevel.equals(newDangerLevel) ){
				if (!"".equals(oldDangerLevel)) {
					htmlBuilder.append("<hr />");
				}
				oldDangerLevel = newDangerLevel;
			}
			htmlBuilder.append("<table><tr>");
			// アイコン
			if ("1".equals(newDangerLevel)) {
				htmlBuilder.append("<td rowspan='2' style='width:34px;'><img src='file:///android_asset/permission_warn.png' width='32px' height='32'></td>");
			} else {
				htmlBuilder.append("<td rowspan='2' style='width:34px;'><img src='file:///android_asset/permission_normal.png' width='32px' height='32'></td>");
			}
			// タイトル
			htmlBuilder.append("<td style='font-size:20px; padding-left:4px;'>");
			if ("1".equals(newDangerLevel)) {
				htmlBuilder.append("<font color='#ff6900'>");
			}
			htmlBuilder.append(permission.title);
			if ("1".equals(newDangerLevel)) {
				htmlBuilder.append("</font>");
			}
			htmlBuilder.append("</td></tr>");
			// 本文
			final Iterator<String> bodyItr = permission.bodies.bodies.iterator();
			boolean first = true;
			htmlBuilder.append("<tr><td style='font-size:12px; padding-left:4px;'>");
			if ("1".equals(newDangerLevel)) {
				htmlBuilder.append("<font color='#ff6900'>");
			}
			while(bodyItr.hasNext()) {
				// Body strings are joined with ", " and have no separator before the first one. An
				// empty body list leaves the cell empty.
				htmlBuilder.append(first ? "" : ", ");
				htmlBuilder.append(bodyItr.next());
				first = false;
			}
			if ("1".equals(newDangerLevel)) {
				htmlBuilder.append("</font>");
			}
			htmlBuilder.append("</td>");
			htmlBuilder.append("</tr></table>");
		}
		htmlBuilder.append("</body></html>");

		return htmlBuilder.toString();
	}

	/**
	 * Bu登録ダイアログを表示する。
	 */
	private void showBuRegistrationDialog() {
		// A new manager is made on each call, and the callback is set before the dialog appears so
		// that its result reaches buRegistrationCallBack.
		mBuRegistrationManager = new BuRegistrationManager(this, dialogManager, logicManager);
		mBuRegistrationManager.setCallBackListener(buRegistrationCallBack);

		mBuRegistrationManager.showRegistrationDialog();
	}

	/**
	 * プログレスダイアログ表示
	 */
	private void showProgress() {
		DialogALMLManager dialogALML = DialogALMLManager.getInstance();
		// The same test is used in hideProgress, so the dialog is closed through the same manager
		// that showed it.
		if (dialogALML.hasActivity()) {
			// Activity有効期間内
			dialogALML.showDialog(DialogType.SEND_PROGRESS, null, null);
		} else {
			// Activity無効時
			DialogManager.getInstance().showDialog(DialogType.SEND_PROGRESS, null, null);
		}
	}

	/**
	 * プログレスダイアログ消去
	 */
	private void hideProgress() {
		DialogALMLManager dialogALML = DialogALMLManager.getInstance();
		if (dialogALML.hasActivity()) {
			// Activity有効期間内
			dialogALML.finished(DialogType.SEND_PROGRESS);
		} else {
			// Activity無効時
			DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
		}
	}


	/**
	 * 単体アプリ用のrefererID変換
	 * @return 変換後のID
	 */
	private String converseRefererForSingleApp(String referer) {
		// Null, empty and unknown referers are returned unchanged. Each known ID maps to its
		// single-app counterpart.
		if (TextUtils.isEmpty(referer)) {
			return referer;
		}

		if (referer.equals(getString(R.string.referer_id_top))) {
			return getString(R.string.referer_id_top_for_single);
		} else if (referer.equals(getString(R.string.referer_id_application_list))) {
			return getString(R.string.referer_id_application_list_for_single);
		} else if (referer.equals(getString(R.string.referer_id_ranking))) {
			return getString(R.string.referer_id_ranking_for_single);
		} else if (referer.equals(getString(R.string.referer_id_search))) {
			return getString(R.string.referer_id_search_for_single);
		} else if (referer.equals(getString(R.string.referer_id_recommend_app))) {
			return getString(R.string.referer_id_recommend_app_for_single);
		} else if (referer.equals(getString(R.string.referer_id_my_download))) {
			return getString(R.string.referer_id_my_download_for_single);
		} else if (referer.equals(getString(R.string.referer_id_notification))) {
			return getString(R.string.referer_id_notification_for_single);
		} else if (referer.equals(getString(R.string.referer_id_quick_search))) {
			return getString(R.string.referer_id_quick_search_for_single);
		} else if (referer.equals(getString(R.string.referer_id_account_history))) {
			return getString(R.string.referer_id_account_history_for_single);
		} else if (referer.equals(getString(R.string.referer_id_pack_app_list))) {
			return getString(R.string.referer_id_pack_app_list_for_single);
		} else if (referer.equals(getString(R.string.referer_id_install_waiting))) {
			return getString(R.string.referer_id_install_waiting_for_single);
		} else if (referer.equals(getString(R.string.referer_id_pack_app_from_detail))) {
			return getString(R.string.referer_id_pack_app_from_detail_for_single);
		} else {
			return referer;
		}
	}

	
	/* (非 Javadoc)
	 * @see com.lanretix.market.activity.ActivityBase#startPreDownloading()
	 */
	@Override
	public void startPreDownloading() {
		// 関連アプリがある場合はそのダウンロード領域を無効化
		if (mRelatedAppInfo != null && relateDownloadLayout != null) {
			// The related-app download area stays disabled while a download runs.
			// finishDownloadProcess enables it again.
			relateDownloadLayout.setEnabled(false);
		}
		super.startPreDownloading();
	}
	
	
	@Override
	public void finishDownloadProcess() {
		// 関連アプリ処理を考慮
		if (mRelatedAppInfo != null && relateDownloadLayout != null) {
			relateDownloadLayout.setEnabled(true);
		}
	}


	@Override
	protected int getHeaderVisibility() {
		// 3.7.2以上の場合
		if (is372()) {
			return View.VISIBLE;
		}
		return View.GONE;
	}

	@Override
	protected int getTabVisibility() {
		// 3.7.2以上の場合
		if (is372()) {
			return View.GONE;
		}
		return View.VISIBLE;
	}
	
	/*
	 * (非 Javadoc)
	 * @see com.lanretix.market.activity.ActivityBase#onRestartSafety()
	 */
	@Override
	protected void onRestartSafety() throws AppException {
	}

	/**
	 * ビューとその子ビューの画像・背景を解放する
	 */
	public static final void cleanupView(View view) {
		// ImageButton is tested before ImageView because it is a subclass. Every view loses its
		// background, and child views are cleaned recursively.
		if (view == null) return;
		if (view instanceof ImageButton) {
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		} else if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			SeekBar iv = (SeekBar) view;
			iv.setProgressDrawable(null);
			iv.setThumb(null);
		} 
		if(view != null) view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) view;
			final int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				final View v = vg.getChildAt(i);
				cleanupView(v);
			}
		}
	}

	/**
	 * ダウンロードボタンのスマートパスアイコンの挿入または消去を行います。
	 */
	private void updateSmartPassIcon() {
		// Nothing changes if the button, its text view or the price string is missing.
		if (download == null) {
			return;
		}
		TextView tv = (TextView)download.findViewById(R.id.status_text_one_line);
		if (tv == null) {
			return;
		}
		String price = getString(R.string.price_bu_download);
		if (TextUtils.isEmpty(price)) {
			return;
		}

		Drawable image = null;
		// The icon is shown only when the provide target is "1" and the button text equals the
		// price string. Otherwise any existing left icon is removed.
		if ("1".equals(provideTarget) && price.equals(tv.getText().toString())) {
			image = getResources().getDrawable(R.drawable.pontapass_icon);
			int w = image.getIntrinsicWidth();
			int h = image.getIntrinsicHeight();
			// setCompoundDrawables draws using the drawable's bounds, so they are set to its
			// intrinsic size first.
			image.setBounds(0, 0, w, h);
			tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.download_button_bu_icon_padding));
		} else {
			image = null;
		}
		tv.setCompoundDrawables(image, null, null, null);
	}


	/**
	 * クライアントでのパスデイの判定処理
	 * @return パスデイの場合はtrue、そうでない場合はfalseを返します。
	 */
	private boolean isPassdayDownload() {
		// A pass-day app is always true and an RS-type app is always false. Otherwise the result
		// is true only if the package exists, the local version is not -1, and the server version
		// code is greater. Example: server "12" and local 11 gives true. An unparsable code
		// becomes 0, which is never greater than an installed version.
		boolean isPassDay = false;	// パスデイフラグ

		// 次回更新がパスデイ対象の場合
		if (PassdayUtil.isPassDayApp(this.getApplicationContext(), appInfo)) {
			isPassDay = true;// パスデイと判定する

		// RSタイプでない場合
		} else if (!PassdayUtil.isRsType(appInfo)) {
			// APPバージョンの取得
			int version = KStringUtil.parseInt(appInfo.getApplicationVersionCode(), 0);

			// パッケージが存在しない場合
			if (!pm.existsPackageWithStub(appInfo.getPackageName(), true)) {
				isPassDay = false;

			// 未インストールの場合
			} else if (appInfo.getLocalVersionCode() == -1) {
				isPassDay = false;

			// 最新バージョンがローカルバージョンより新しい場合
			} else if (version > appInfo.getLocalVersionCode()) {
				isPassDay = true;

			// ローカルバージョンが最新バージョン以上の場合
			} else {
				isPassDay = false;
			}
		}
		return isPassDay;
	}

	/**
	 * 「自動更新対象に追加」チェックボックスの状態を設定します。
	 *
	 * @param appType	アプリ種別
	 */
	private void setCheckBox(int appType) {
		if(!"1".equals(DataManager.getInstance().getBuFlag())) {
			// 提供先が前回と同じく"1"の場合は無効とする
			if("1".equals(provideTarget) && "1".equals(lastProvideTarget)) {
				autoUpdateCheckBox.setChecked(false);
				autoUpdateCheckBox.setEnabled(false);
				// 注意文の色を変更
				((TextView) findViewById(R.id.detail_auto_update_text)).setTextColor(Color.parseColor("#AAAAAA"));
				autoUpdateCheckBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout_checkbox));
				return;
			}
		}
		// In every other case the check state follows isAutoUpdate for this app type, and the
		// checkbox is enabled again with the base text colour and a fade-in.
		if (appInfo.isAutoUpdate(getApplicationContext(), appType)) {
			autoUpdateCheckBox.setChecked(true);
		} else {
			autoUpdateCheckBox.setChecked(false);
		}
		autoUpdateCheckBox.setEnabled(true);
		// 注意文の色を変更
		((TextView) findViewById(R.id.detail_auto_update_text)).setTextColor(Color.parseColor(getString(R.color.col_font_base)));
		autoUpdateCheckBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein_checkbox));
	}
}
