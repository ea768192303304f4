package com.lanretix.market.activity;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.dialog.DialogAgreement;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogConsentList;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogWarningFlag;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.LogicWalletParameter;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.ui.AliasAuoneIDManager;
import com.lanretix.market.ui.ConsentJudge;
import com.lanretix.market.ui.DetailDummyLayout;
import com.lanretix.market.ui.PasswordAuthView;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.ui.WalletManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XCheck;
import com.lanretix.market.xml.XPasswordInfo;
import com.lanretix.market.xml.XPermission;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * アプリ詳細画面
 *
 */
public class ActivityDetail extends ActivityBase implements View.OnClickListener, LogicCallback {

	// アプリケーションアイコン
	public static Drawable appIcon = null;

	// 引数関連
	/**
	 * アプリケーションID
	 */
	private String applicationId = null;

	/**
	 * アプリケーションパッケージ名
	 */
	private String packageName = null;

	/**
	 * 配信区分
	 */
	private String provideTarget = null;

	/**
	 * 参照元ID
	 */
	private String refererId = null;

	/**
	 * アプリ情報
	 */
	private ApplicationInfo appInfo = null;

	/**
	 * コピープロテクト対応区分
	 */
	private String copyProtection = null;

	/**
	 * アプリケーションインストール宛先
	 */
	private String installLocation = null;

	/**
	 * 注意事項表示用TextView
	 */
	private TextView agreement = null;

	/**
	 * ダウンロードボタン
	 */
	private Button downloadBehind = null;

	/**
	 * アイコン
	 */
	private ImageView icon = null;

	/**
	 * ダウンロードボタン
	 */
	private RelativeLayout download = null;

	/**
	 * ダウンロード URL
	 */
	private String downloadUrl = null;

	/**
	 * バイナリハッシュ値
	 */
	private String binaryHash = null;

	/**
	 * パックID
	 */
	private String packId = null;

	/**
	 * パック名
	 */
	private String packName = null;

	/**
	 * パックアプリ一覧
	 */
	private List<ApplicationInfo> packAppInfoList = null;

	/**
	 * スクリーンショット格納Layout
	 */
	private LinearLayout layoutScreenshot = null;

	/**
	 * ダウンロードパラメータ
	 */
	private TelegramPostAppDownload.LogicPrameterForPostAppDownload dlStartParam = null;

	/**
	 * パーミッション情報取得完了フラグ
	 */
	private boolean hasPermissionList = false;

	/**
	 * アプリケーション情報
	 */
	private XApplication application = null;

	/**
	 * チェック結果
	 */
	private XCheck check = null;

	/**
	 * 親カテゴリID
	 */
	private String parentCategoryId = null;

	/**
	 * パーミッション取得ステータス
	 */
	private String statusPermission = null;

	/**
	 * パーミッションリスト(html)
	 */
	private String htmlPermission = null;

	/**
	 * 事前DL中か否かを判断する
	 */
	private boolean predownloading = false;

	/**
	 * 事前DL中断中に「インストール」ボタンが押された場合、DL開始しない。
	 */
	private boolean predownloadCancel = false;

	/**
	 * 電子財布の処理を行うためのManager
	 */
	private WalletManager mWalletManager = null;

	/**
	 * パスワード認証View表示用Manager
	 */
	private PasswordAuthViewManager mPwViewManager = null;

	/**
	 * 認証結果再送時に使用するモード
	 */
	private String mMode = null;

	/**
	 * リトライ時(と決済結果)に使用するトランザクションID
	 */
	private String mTransactionId = null;

	/**
	 * コンセント項目を格納するリスト
	 */
	private List<ConsentApps> consentAppList = null;

	/**
	 * ダウンロードするアプリにアップデートがあるか否か
	 */
	private boolean appHasUpdate = false;

	/**
	 * コンセント項目が変化していないか調べるためのクラス
	 */
	private ConsentJudge consentJudge = null;

	/**
	 * コンセント情報取得の為のアプリ情報リスト
	 */
	private List<ApplicationInfo> appInfoList = new ArrayList<ApplicationInfo>();

	/**
	 * コンセントダイアログ表示中か否か
	 */
	private boolean consentDialogIsShowing = false;

	/**
	 * パスワード認証関連のID管理関連
	 */
	private AliasAuoneIDManager mIdMgr = null;

	/**
	 * 初期化時途中状態ログ用TimingLogger<br>
	 * 初期化時以降はNULLをセットする。
	 */
	private TimingLogger mTimingLogger = null;

	/**
	 * DL中断時の再開処理用ログタグ
	 */
	protected String TAG_DL_ABORT_RESTART = "Ph12 CPアプリDL中断時の再開";

	/**
	 * 最後に決定した配信区分
	 */
	private String lastProvideTarget=null;

	/**
	 * 月額契約解除のパスワード入力キャンセル時のリスナー(処理なし)
	 */
	private PasswordAuthViewManager.CancelListener mResignEnterCancelListener = new PasswordAuthViewManager.CancelListener() {
		// Cancelling the monthly-cancellation password entry does nothing.
		@Override
		public void onCancel() {
		}
	};

	/**
	 * 詳細画面のエラー種別
	 */
	private enum ERROR_TYPE {
		TYPE_ERROR_NOTHING,
		TYPE_NOT_SUPPORT,
		TYPE_NOT_PUBLIC,
		TYPE_SERVICE_END,
		TYPE_FORCE_RESIGN
	}

	/**
	 * 取得する画像の種別
	 */
	private enum GET_IMAGE_TYPE {
		TYPE_ICON,
		TYPE_SCREENSHOT,
		TYPE_RECOMMEND,
		TYPE_PACKLIST
	}

	/**
	 * タスク（処理）終了から呼び出されるコールバック<br>
	 * ここで受け取ったイベントやデータを元に各種処理を行う
	 * @param type タスクの種類
	 * @param param タスクの結果
	 */
	@Override
	public void taskEndCallback(LogicType type, LogicParameter param) {

		switch (type) {
		case GET_APPLICATION_DETAIL: {
			// アプリ詳細を取得した
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "GetAppDetail呼出し完了通知");
			XApplication app = (XApplication) param.get("KEY_APPLICATION");
			XCheck check = (XCheck) param.get("KEY_Check");
			String parent_category_id = (String) param.get("KEY_PARENT_CATEGORY_ID");

			// アプリケーションを設定
			application = app;

			// チェック結果を設定
			this.check = check;

			// 親カテゴリIDを設定
			this.parentCategoryId = parent_category_id;
			// The ID is overwritten with the one from the server's result.
			applicationId = application.application_id;

			// 配信先区分がnullなら、アプリ情報から設定
			if (TextUtils.isEmpty(provideTarget)) {

				// The codes are swapped on purpose: a provide_form of "1" yields a provide target
				// of "2", and "2" yields "1". Any other value falls back to the BU flag. This runs
				// only when no provide target came in with the screen.
				String prarmProvideTarget = app.provide_form;
				if ("1".equals(prarmProvideTarget)) {
					// CPのアプリだった場合、対象はCPと判断
					provideTarget = "2";
				} else if ("2".equals(prarmProvideTarget)) {
					// BUのアプリだった場合、対象はBUと判断
					provideTarget = "1";
				} else {
					// BUフラグに従う
					if ("1".equals(DataManager.getInstance().getBuFlag())) {
						provideTarget = "1";
					} else {
						provideTarget = "2";
					}
				}
			}
			// This records the target actually chosen, whether it was given or derived.
			lastProvideTarget=provideTarget;

			packAppInfoList = (List<ApplicationInfo>) param.get("KEY_APPLICATIONS");
			packName = (String) param.get("KEY_PAC_NAME");
			packId = (String) param.get("KEY_PAC_ID");
			appInfo = ApplicationInfo.createFromXApplication(application);
			// The provide target must be resolved before it is copied into appInfo.
			appInfo.setProvideTarget(provideTarget);

			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "パーミッション情報取得");
			getPermissionList();

			// The buttons are disabled first. They are re-enabled only when the error type allows
			// a download.
			download.setEnabled(false);
			setDownloadBtnTextEnabled(download.isEnabled());
			downloadBehind.setEnabled(false);

			// ダウンロードボタン設定
			ERROR_TYPE type_error = getErrorType();
			switch (type_error) {
			case TYPE_NOT_SUPPORT: // 対応予定なし
			case TYPE_NOT_PUBLIC: // 非公開
			case TYPE_SERVICE_END: // 終了(端末サポート対象外)
				break;
			case TYPE_ERROR_NOTHING:
			// A forced re-agreement still allows the download button.
			case TYPE_FORCE_RESIGN: // 強制再同意フラグ
			default:
				download.setEnabled(true);
				setDownloadBtnTextEnabled(download.isEnabled());
				downloadBehind.setEnabled(true);
				break;
			}

		}
			break;
		case GET_PERMISSION_LIST: {
			// パーミッションリストを取得した
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "GetPermissionList完了通知");

			// フラグ更新
			hasPermissionList = true;

			// startUpdateScreen runs before the permission rows are built.
			startUpdateScreen();

			List<XPermission> permissionList = (List<XPermission>) param.get("KEY_PERMISSION_LIST");
			statusPermission = (String) param.get("KEY_STATUS");
			// Two separate iterators are needed because createPermissionHtml consumes its own.
			// This one is still unread for the loop below. A null permission list throws here.
			Iterator<XPermission> itrPermission = permissionList.iterator();

			htmlPermission=createPermissionHtml(permissionList.iterator());

			LinearLayout dll = (LinearLayout) findViewById(R.id.detail_permission_list);
			dll.setVisibility(View.VISIBLE);
			DetailDummyLayout ddll = (DetailDummyLayout) findViewById(R.id.detail_permission_list_dummy);
			ddll.setVisibility(View.VISIBLE);

			int container_list_item_count = 0;
			while (itrPermission.hasNext()) {

				container_list_item_count++;

				XPermission entry = itrPermission.next();
				String name = entry.title;
				StringBuilder explanation = new StringBuilder();
				String[] bodies = entry.bodies.bodies;
				// Bodies are joined with a full-width comma and the trailing one is cut. For
				// example, ["A","B"] gives "A，B". With no bodies the builder stays empty, so
				// nothing is deleted.
				for (String body : bodies) {
					explanation.append(body).append("，");
				}
				if (explanation.length() > 0) {
					explanation.deleteCharAt(explanation.length() - 1);
				}

				// 詳細画面に表示するパーミッション情報
				LinearLayout layout_item = (LinearLayout) getLayoutInflater().inflate(R.layout.permission_item, null);
				((TextView) layout_item.findViewById(R.id.permission_item_name)).setText(name);
				((TextView) layout_item.findViewById(R.id.permission_item_explanation)).setText(explanation);
				// Each row is added to both the real list and the dummy layout, so the two always
				// hold the same items.
				dll.addView(layout_item);

				// 詳細画面に表示するパーミッション情報(ダミー)
				LinearLayout layout_item_dummy = (LinearLayout) getLayoutInflater().inflate(R.layout.permission_item, null);
				((TextView) layout_item_dummy.findViewById(R.id.permission_item_name)).setText(name);
				((TextView) layout_item_dummy.findViewById(R.id.permission_item_explanation)).setText(explanation);
				ddll.addView(layout_item_dummy);
			}

			// ダミーレイアウトへ高さを設定
			ddll.setPermissionPixelHeigt(dll.getLayoutParams().height);

			// 「もっと見る」ボタンの設定
			ImageView btnOpeart = (ImageView) findViewById(R.id.detail_permission_more_button);
			ddll.setPermissionMoreButton(btnOpeart);

			// 指定数以下なら「もっと見る」ボタンを表示しない。レイアウトも調整する
			if (container_list_item_count <= Integer.parseInt(getString(R.string.detai_permission_list_count))) {
				dll.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
				dll.requestLayout();
				btnOpeart.setVisibility(View.GONE);
			}

			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "画面表示");
			KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
			// The logger is nulled once the initial load ends, as the field requires.
			mTimingLogger = null;
		}
			break;
		case GET_RELATE_RECOMMENDED: {
			// おすすめアプリ情報を取得した
			List<ApplicationInfo> list = (List<ApplicationInfo>) param.get("KEY_APPLICATIONS");
			updateRecommendedScreen(list);
		}
			break;
		case GET_IMAGE: {
			// 画像を取得した
			Drawable image = (Drawable) param.get("drawable");
			GET_IMAGE_TYPE image_type = (GET_IMAGE_TYPE) param.get("KEY_IMAGE_TYPE");

			switch (image_type) {
			case TYPE_ICON:
				// アイコン画像の取得が完了した
				icon.setScaleType(ImageView.ScaleType.FIT_XY);
				icon.setImageDrawable(image);
				// The drawable may be null. Its callback is detached only when one exists.
				if (image != null) {
					// コールバックを外す
					image.setCallback(null);
				}
				appInfo.setIcon(image);

				// アイコンをフィールドに保持
				appIcon = image;
				updateDetailScreen(application, check, parentCategoryId, false);
				break;
			case TYPE_SCREENSHOT:
				// スクリーンショットの取得が完了した
				final int INDEX_SCREENSHOT = (Integer) param.get("KEY_INDEX_SCREENSHOT");

				final ImageView iv = new ImageView(getApplicationContext());
				iv.setImageDrawable(image);
				if (image != null) {
					// コールバックを外す
					image.setCallback(null);
				}
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setClickable(true);
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						screenShotClicked(iv, INDEX_SCREENSHOT);
					}
				});

				// 指定したIndexのViewを削除、Viewを追加
				int thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.detail_thumbnail_width);
				int thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.detail_thumbnail_height);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
				// These margins are raw pixels and are not scaled by density.
				params.leftMargin = 13;
				params.rightMargin = 13;
				// The placeholder at this index is replaced, so the index must already exist in
				// the layout.
				layoutScreenshot.removeViewAt(INDEX_SCREENSHOT);
				layoutScreenshot.addView(iv, INDEX_SCREENSHOT, params);
				break;
			case TYPE_RECOMMEND:
				setRecommendImage(param);
				break;
			case TYPE_PACKLIST:
				setPacListImage(param);
				// Pack icons change the detail view, so it is redrawn.
				updateDetailScreen(application, check, parentCategoryId, false);
				break;
			}

		}
			break;
		case POST_APP_CONSENT_DETAIL_URL: {

			//コンセント表示中なら以下の処理はスルーする
			if (consentDialogIsShowing) {
				// While the consent dialog is open, a new consent result is dropped entirely.
				return;
			}

			// 保持しているコンセント情報をクリア
			if(consentAppList != null ){
				consentAppList.clear();
				consentAppList = null;
			}

			//コンセント情報であるConsentAppのリストを取得
			consentAppList = (List<ConsentApps>) param.get("KEY_CONSENT_APPLICATIONS");
			if (consentAppList != null) {
				// 変化のないコンセント項目は除外する
				Iterator<ConsentApps> it = consentAppList.iterator();
				while (it.hasNext()) {
					ConsentApps consent = it.next();
					if (!consentJudge.hasChangeInConsents(consent)) {
						it.remove();
						continue;
					}
				}
			}

			// 表示すべきコンセント情報が無い場合
			if ((consentAppList == null) || consentAppList.size() < 1) {
				if (!appHasUpdate) {
					proceedToDownload();
				} else {
					showUpdateConfirmDialog();
				}
				break;
			}

			// 以降は　コンセント情報が1つ以上ある場合である。
			appInfoList.clear();
			appInfoList.add(appInfo);
			// ダイアログパラメータを作成
			DialogConsentList.DialogParameterForConsent dialogParam = new DialogConsentList.DialogParameterForConsent(consentAppList, appInfoList);
			// ダイアログ表示
			dialogManager.showDialog(DialogType.CONSENT, consentDialogCallback, dialogParam);
			consentDialogIsShowing = true;
		}
			break;
		case POST_APP_DOWNLOAD: {
			// アプリダウンロード用URLを取得した

			// リトライフラグをはずす
			isRetryMarketAuthError = false;

			// ダウンロード関連パラメータを取得
			String url = (String) param.get("url");
			String deliveryRootType = (String) param.get("delivery_root_type");
			String dt = (String) param.get("dt");

			// 結果コードが返された場合は詳細画面を再表示する
			if (param.get("KEY_RESULT_CODE") != null) {
				DialogYesOnlyMessage.DialogParameterForYesOnlyMessage dlgParameter = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
				provideTarget = DataManager.getInstance().getBuFlag();
				dlgParameter.setTitle(getString(R.string.dlg_reload_detail_screen_title));
				dlgParameter.setMessage(getString(R.string.dlg_reload_detail_screen_message));
				DialogManager.getInstance().showDialog(DialogType.YES_ONLY_MESSAGE, new DialogCallback() {
					@Override
					public void dialogEvent(DialogCallback.DIALOG_URGE urge, DialogParameter param) {
						DataManager.getInstance().setDetailType("bu");
						replaceAppDetail(applicationId, getString(R.string.referer_id_bu_detail), "1");
					}
				}, dlgParameter);
				return;
			}

			// 中断URL対応
			if (predownloading && predownloadCancel) {
				predownloadCancel = false;
				predownloading = false;
				updateProgressArea();
				updateButtons();
			} else {
				// 中断URL対応；取得 バイナリハッシュ値
				String binary_hash = null;
				Object objBinaryHash=param.get("binary_hash");
				if(objBinaryHash!=null)
					binary_hash=(String)objBinaryHash;

				DownloadAbortManager dlAbortMgr = new DownloadAbortManager(getApplicationContext());
				// Hash comparison is skipped when the response has no binary_hash or no abort data
				// is stored for this app.
				if (TextUtils.isEmpty(binary_hash) || !dlAbortMgr.checkAvailableAbortData(applicationId)) {
					// DL対象のバイナリハッシュ値がないor中断DL情報がなければ、従来通り
					KLog.d(TAG_DL_ABORT_RESTART, "ハッシュ比較=>ハッシュが存在しないためスキップ。");
				} else {
					// A saved partial download is reused only when its hash equals the new
					// binary_hash. On a mismatch the saved data is deleted and only the URL is
					// fetched again. The return stops the stale URL below from starting a
					// download.
					if (dlAbortMgr.compareBinaryHash(applicationId, binary_hash)) {
						KLog.i(TAG_DL_ABORT_RESTART, "ハッシュ比較=>ハッシュ一致DL再開");

					} else {
						// urlのみ再取得処理へ
						KLog.i(TAG_DL_ABORT_RESTART, "ハッシュ比較=>ハッシュ不一致URL再取得");

						ApkInstallManager.getInstance().deleteAbortData();
						postAppDownload(false);
						return;
					}
				}

				// The URL and hash are kept so an interrupted download can resume with them.
				if ((url != null) && (url.length() > 0)) {
					// ダウンロード用URLを取得できた
					copyProtection = (String) param.get("copy_protection");
					installLocation = (String) param.get("install_location");

					// 中断DLの為。
					downloadUrl = url;
					binaryHash = binary_hash;
					predownloading = false;
					predownloadCancel = false;
					// If the download cannot start, the progress area and buttons go back to their
					// previous state.
					if (!startDownload(url, binary_hash, deliveryRootType, dt)) {
						// ダウンロード開始できなかったので、画面を元の状態に戻す
						updateProgressArea();
						updateButtons();
					}
				} else {

					// URLが無くて成功扱い
					int mode = Integer.parseInt((String) param.get("mode"));
					switch (mode) {
					case 1: {
						// 警告メッセージ
						String message = (String) param.get("warning_message");

						// ダイアログパラメータを作成
						DialogWarningFlag.DialogParameterForWarningFlag dialogParam = new DialogWarningFlag.DialogParameterForWarningFlag();
						dialogParam.setWarningMessage(message);

						// ダイアログ表示
						dialogManager.showDialog(DialogType.WARNING_FLAG, warningCallback, dialogParam);
					}
						break;
					case 2: {
						// 注意事項
						final String title = (String) param.get("agreement_title");
						final String explanation = (String) param.get("agreement_explanation");
						final String message = (String) param.get("agreement_body");

						// ダイアログパラメータを作成
						DialogAgreement.DialogParameterForAgreement dialogParam = new DialogAgreement.DialogParameterForAgreement();
						dialogParam.setTitle(title);
						dialogParam.setMessage(message);
						dialogParam.setExplanation(explanation);

						// ダイアログ表示
						dialogManager.showDialog(DialogType.AGREEMENT_FOR_PAYMENT, agreeCallback, dialogParam);
					}
						break;
					case 3:
					case 4: {
						// 認証 or 認証＆確認 ID入力表示

						// パスワードパラメータを設定
						PasswordAuthView.PasswordInfo passwordInfo = null;
						// Only mode 3 brings password info in the response. Mode 4 shows the ID
						// input and reuses the info the manager already holds.
						if (mode == 3) {
							XPasswordInfo data = (XPasswordInfo) param.get("password_info");
							passwordInfo = new PasswordAuthView.PasswordInfo(data);
						}

						// ID入力画面の表示判定用パラメータ
						boolean idChec = false;
						if (mode == 4) {
							idChec = true;
						}

						// リトライ＆キャンセル時のパラメータ
						String warningMessage = (String) param.get("warning_message");

						// PasswordInfoが引数で渡されていなかったら、既に設定されているものを使用
						if (passwordInfo == null) {
							passwordInfo = mPwViewManager.getPasswordInfo();
						}

						// プロテクト区分を設定
						dlStartParam.setPasswordKbn(passwordInfo.mKbn.getValue());

						// PW画面用の表示をセット
						mPwViewManager.setMode(PasswordAuthView.Mode.PURCHASE);
						mPwViewManager.setOnClickListener(mEnterPwListener);
						mPwViewManager.setCancelListener(mEnterCancelListener);
						mPwViewManager.setIdErrorListener(mEnterIdErrorListener);
						mPwViewManager.setPasswordInfo(passwordInfo);

						// パスワード入力画面を表示する
						mPwViewManager.showPasswordAuthView(idChec, mIdMgr);
					}
						break;
					case 6: { // 電子財布インストール

						// 取得パラメータ
						String transactionId = (String) param.get("transaction_id");
						String payOverFlg = (String) param.get("pay_over_flg");

						// 電子財布処理のためのマネージャクラス
						mWalletManager = new WalletManager(this, logicManager, marketAuthManager, new LogicWalletParameter(), downloadWalletCallback,
								WalletManager.EXEC_TYPE.DOWNLOAD, String.valueOf(mode), transactionId, applicationId, packageName, null, refererId, payOverFlg);
						// The wallet manager gets the resolved provide target.
						mWalletManager.setProvideTarget(this.provideTarget);

						// 電子財布画面へモードを設定
						setWalletMode(true);
						mWalletManager.setWalletView(null);
					}
						break;

					default:
						break;
					}
				}
			}
		}
			break;
		case CANCEL_CONT_MONTHLY_BILLING: {
			// 月額契約解除結果を取得した

			int mode = Integer.parseInt((String) param.get("mode"));
			String transactionId = (String) param.get("transaction_id");
			String billingFlg = (String) param.get("KEY_BILLING");
			// A billing flag of "9" means forced re-agreement. The resign button is hidden and
			// only a message is shown, whatever the mode.
			if ((billingFlg == null) || (!billingFlg.equals("9"))) {
				switch (mode) {
				case 1: {
					// 購入不可能メッセージ
					String message = (String) param.get("agreement_body");

					// ダイアログパラメータを作成
					DialogWarningFlag.DialogParameterForWarningFlag dialogParam = new DialogWarningFlag.DialogParameterForWarningFlag();
					dialogParam.setWarningMessage(message);

					// ダイアログ表示
					dialogManager.showDialog(DialogType.WARNING_FLAG, warningCallback, dialogParam);
				}
					break;
				case 2: {
					// 注意事項
					final String title = (String) param.get("agreement_title");
					final String explanation = (String) param.get("agreement_explanation");
					final String message = (String) param.get("agreement_body");

					// ダイアログパラメータを作成
					DialogAgreement.DialogParameterForAgreement dialogParam = new DialogAgreement.DialogParameterForAgreement();
					dialogParam.setTitle(title);
					dialogParam.setExplanation(explanation);
					dialogParam.setMessage(message);
					// The agreement is marked "1" and given the mode and transaction ID so the
					// retry button and the payment result can use them.
					dialogParam.setAgreement("1");
					// リトライ用のボタン押下と決済結果のために使用するモードと、トランザクションIDを設定
					dialogParam.setMode(String.valueOf(mode));
					dialogParam.setTransactionId(transactionId);

					// ダイアログ表示
					dialogManager.showDialog(DialogType.AGREEMENT_FOR_PAYMENT, resignAgreeCallback, dialogParam);
				}
					break;
				case 3:
				case 4: {
					// パスワードパラメータを設定
					PasswordAuthView.PasswordInfo passwordInfo = null;
					if (mode == 3) {
						XPasswordInfo data = (XPasswordInfo) param.get("password_info");
						passwordInfo = new PasswordAuthView.PasswordInfo(data);
					}

					// ID入力画面の表示判定用パラメータ
					boolean idChec = false;
					if (mode == 4) {
						idChec = true;
					}

					// リトライ＆キャンセル時の情報の保持と設定
					mMode = String.valueOf(mode);
					mTransactionId = transactionId;

					// PW画面用の表示をセット
					mPwViewManager.setMode(PasswordAuthView.Mode.PURCHASE);
					mPwViewManager.setOnClickListener(mResignEnterPwListener);
					mPwViewManager.setCancelListener(mResignEnterCancelListener);
					// No ID-error listener is set for a monthly cancellation.
					mPwViewManager.setIdErrorListener(null);

					// PWを設定
					if (passwordInfo != null) {
						mPwViewManager.setPasswordInfo(passwordInfo);
					}

					// パスワード入力画面を表示する
					mPwViewManager.showPasswordAuthView(idChec, mIdMgr);
				}
					break;
				case 6: {
					// 取得パラメータ
					String walletTransactionId = (String) param.get("transaction_id");
					String payOverFlg = (String) param.get("pay_over_flg");

					// 電子財布処理のためのマネージャクラス
					mWalletManager = new WalletManager(this, logicManager, marketAuthManager, new LogicWalletParameter(), monthlyBillingWalletCallback,
							WalletManager.EXEC_TYPE.CANCEL_MONTHLY_BILLING, String.valueOf(mode), walletTransactionId, applicationId, packageName, null, refererId, payOverFlg);

					// 電子財布画面へモードを設定
					setWalletMode(true);
					mWalletManager.setWalletView(null);
				}
					break;
				}
			} else {
				Button dButtonMonthCanSeign = (Button) findViewById(R.id.detail_app_resign);
				dButtonMonthCanSeign.setVisibility(Button.GONE);
				// 強制再同意フラグが立っている場合、ダイアログを表示
				// パラメータセット
				DialogYesOnlyMessage.DialogParameterForYesOnlyMessage dialogParam = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
				// ダイアログのタイトルをセットする
				dialogParam.setTitle(getString(R.string.dig_title_detail_resign));
				dialogParam.setMessage(getString(R.string.dig_message_detail_resign));
				dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, null, dialogParam);
			}
		}
			break;
		default:
			break;
		}
	}

}
