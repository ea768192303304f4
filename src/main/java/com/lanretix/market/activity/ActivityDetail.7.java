package com.lanretix.market.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.smartpass.ActivityBadReport372;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.ApkData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.ui.BuRegistrationManager;
import com.lanretix.market.ui.PriceLabelManager;
import com.lanretix.market.ui.ScrollTextView;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.RepeatedlyClickValidator;
import com.lanretix.market.util.SelfPermissionChecker;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XCheck;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Detail screen for one application. rcv blocks repeated taps per application id, so each path
 * that stops early calls removeAppId; otherwise the button stays blocked for that app.
 */
public class ActivityDetail extends ActivityBase implements View.OnClickListener, LogicCallback {
	private RepeatedlyClickValidator rcv;

	private String applicationId = null;

	private String provideTarget = null;

	private String refererId = null;

	private RelativeLayout relateDownloadLayout = null;

	private ScrollTextView applicationName = null;

	private ApplicationInfo appInfo = null;

	private ApplicationInfo mRelatedAppInfo = null;

	private ScrollTextView creator = null;

	private String creatorSiteUrl = null;

	private String creatorAskUrl = null;

	private String creatorAskFlg = null;

	private String downloadUrl = null;

	private String packName = null;

	private List<ApplicationInfo> packAppInfoList = null;

	private LinearLayout layoutRecommended = null;

	private int recommendAppCount = 0;

	private XApplication application = null;

	private XCheck check = null;

	private KPackageManager pm = null;

	private enum GET_IMAGE_TYPE { TYPE_ICON, TYPE_SCREENSHOT, TYPE_RECOMMEND, TYPE_PACKLIST };

	protected PriceLabelManager priceLabelManagerForRecommend = null;

	private DownloadUtil mDownloadUtil = null;

	private String beforeInstallAppId = null;

	/**
	 * 取得したおすすめアプリ情報を画面にセットする
	 *
	 * @param appList
	 *            画面セット対象情報リスト
	 */
	private void updateRecommendedScreen(List<ApplicationInfo> appList) {
		// Remove the view with id 10000 before adding items, so repeated calls do not stack it.
		View moreLinearLayout = layoutRecommended.findViewById(10000);
		if(moreLinearLayout != null) {
			layoutRecommended.removeView(moreLinearLayout);
		}

		// 件数は0未満にならないため、以下の一覧表示は行われない
		if(appList.size() < 0) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.detail_recommended_app);

			recommendAppCount = 0;
			Iterator<ApplicationInfo> appListIt = appList.iterator();
			while (appListIt.hasNext()) {
				ApplicationInfo appinfo = appListIt.next();
				// 配信種別を仮にセット
				appinfo.setDeliveryType("1");

				String appName = appinfo.getApplicationName();
				String creatorName = appinfo.getCreator();
				String appComment = appinfo.getShoulder();
				String iconUrl = appinfo.getIcon_url();

				RelativeLayout appLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.application_item_recommend, null);
				appLayout.setFocusable(true);
				appLayout.setClickable(true);
				appLayout.setBackgroundResource(R.drawable.recommend_app_selector);
				if(appLayout.getBackground() != null) {
					appLayout.getBackground().setCallback(null);
				}
				appLayout.setOnClickListener(this);

				((TextView) appLayout.findViewById(R.id.appitem_appname)).setText(appName);
				((TextView) appLayout.findViewById(R.id.appitem_authorname)).setText(creatorName);
				((TextView) appLayout.findViewById(R.id.appitem_description)).setText(appComment);


				RelativeLayout btnLayout = (RelativeLayout) appLayout.findViewById(R.id.right_pane);
				btnLayout.setTag(appinfo);
				btnLayout.setEnabled(true);
				priceLabelManagerForRecommend.setPriceLabelForRecommend(getApplicationContext(), appinfo, btnLayout);

				btnLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!movable()) {
							return;
						}

						ApplicationInfo item = (ApplicationInfo)v.getTag();
						relateDownloadLayout = (RelativeLayout)v;

						// From here on, every early exit must call rcv.removeAppId. Only the
						// verifyAndStartDownload path leaves the id held.
						if(rcv.isInPossiblePressAppButton(item.getApplicationId())) {
							return;
						}
						beforeInstallAppId = item.getApplicationId();

						// Look up by package name whether this app is already downloading or
						// installing, leaving out silent installs.
						ApkData apkData = ApkInstallManager.getInstance().getApkDataExcludeSilent(item.getPackageName());
						if(apkData != null) {
							// 同じアプリでダウンロードまたはインストール中は処理しない
							switch(apkData.state) {
							case INSTALL:
								rcv.removeAppId(beforeInstallAppId);
								return;
							case DOWNLOAD:
								// A DOWNLOAD entry with totalSize 0, or with downloadSize short of
								// totalSize, is still downloading, so the tap is ignored. A
								// finished download falls through to default and is installed
								// below.
								if((apkData.totalSize == 0) || (apkData.totalSize != apkData.downloadSize)) {
									rcv.removeAppId(beforeInstallAppId);
									return;
								}
							default:
								break;
							}
						}

						// 遷移先のアプリをセット
						if ((mRelatedAppInfo != null) && (mRelatedAppInfo.getApplicationId().equals(item.getApplicationId()))) {
							item = mRelatedAppInfo;
						}
						mRelatedAppInfo = item;

						if((apkData != null)
							&& (apkData.state == ApkInstallManager.InstallState.DOWNLOAD)
							&& (apkData.totalSize > 0) && (apkData.totalSize == apkData.downloadSize)) {
							onClickInstall(item);
							rcv.removeAppId(beforeInstallAppId);
						} else if (pm.existsPackageWithStub(item.getPackageName(), true)) {
							onClickBootApplication(item);
							rcv.removeAppId(beforeInstallAppId);
						} else {
							if(!ApkInstallManager.getInstance().isInstallerEnabled()) {
								DownloadUtil.showInstallerDisabledDialogAndFinish(ActivityDetail.this);
								rcv.removeAppId(beforeInstallAppId);
							} else {
								mDownloadUtil.verifyAndStartDownload(item,
										"1", getString(R.string.referer_id_recommend_app));
							}
						}
					}
				});
				appLayout.setId(30000 + recommendAppCount);
				recommendAppCount ++;
				appLayout.setTag(appinfo);
				layout.addView(appLayout);

				View deviceDivider = getLayoutInflater().inflate(R.layout.recommend_app_divider, null);
				// The divider goes only between items, never after the last one.
				if(appListIt.hasNext()) {
					layout.addView(deviceDivider);
				}

				rewireFocus();

				if ((iconUrl != null) && (!"".equals(iconUrl))) {
					LogicParameter param = new LogicParameter();
					param.put("url", iconUrl);
					// The counter was already incremented above, so subtract 1 to get this item's
					// id. For example, the third item is 30000 + (3 - 1) = 30002, matching setId.
					// The id lets the image result find its view.
					param.put("KEY_INDEX_RECOMMEND", 30000 + (recommendAppCount - 1));
					param.put("KEY_IMAGE_TYPE", GET_IMAGE_TYPE.TYPE_RECOMMEND);
					param.isSilentMode = true;
					logicManager.setQueue(LogicType.GET_IMAGE, this, param);
				}
			}
		}
	}

	/** 関連アプリのボタンの状態を更新 */
	private void updateRelateButtonLabel(boolean isEnabled) {
		if(mRelatedAppInfo != null && relateDownloadLayout != null) {
			relateDownloadLayout.setEnabled(isEnabled);
			priceLabelManagerForRecommend.setPriceLabelForRecommend(getApplicationContext(), mRelatedAppInfo, relateDownloadLayout);
		}
	}

	/** パックアプリ一覧を画面にセットする */
	private void updatePackListScreen() {
		String packTitle = getString(R.string.appdetail_pack_title, packName);
		TextView titleView = (TextView) findViewById(R.id.detail_pack_name);
		titleView.setText(packTitle);
		titleView.requestFocus();

		// The pack title is set even when the list is null or empty.
		if(packAppInfoList == null || packAppInfoList.isEmpty()) {
			return;
		}

		int count = 0;
		ListIterator<ApplicationInfo> it = packAppInfoList.listIterator();
		while (it.hasNext() && count < 5) {
			ApplicationInfo packAppInfo = it.next();
			// Skip the app this screen already shows. continue does not raise count, so up to 5
			// other pack apps are listed.
			if (packAppInfo.getApplicationName().equals(application.application_name)) {
				continue;
			}

			// 画像の取得
			String imageUrl = packAppInfo.getIcon_url();

			LinearLayout packAppItem = (LinearLayout) getLayoutInflater().inflate(R.layout.detail_pack_list_item, null);
			packAppItem.setFocusable(true);
			packAppItem.setClickable(true);
			packAppItem.setOnClickListener(this);
			packAppItem.setBackgroundResource(R.drawable.recommend_app_selector);
			if(packAppItem.getBackground() != null) {
				packAppItem.getBackground().setCallback(null);
			}

			packAppItem.setTag(packAppInfo);
			LinearLayout packApp = (LinearLayout)findViewById(R.id.detail_pack_app);
			// The id is taken from the child count before adding, so the first item is 3000, the
			// second 3001, and so on. It goes with the image request so the icon reaches the right
			// item.
			int index = 3000 + packApp.getChildCount();
			packAppItem.setId(index);
			packApp.addView(packAppItem);

			rewireFocus();

			if ((imageUrl != null) && (!"".equals(imageUrl))) {
				LogicParameter param = new LogicParameter();
				param.put("url", imageUrl);
				param.put("KEY_INDEX_PACKAPP", index);
				param.put("KEY_IMAGE_TYPE", GET_IMAGE_TYPE.TYPE_PACKLIST);
				param.isSilentMode = true;
				logicManager.setQueue(LogicType.GET_IMAGE, this, param);
			}
			++count;
		}
	}

	/** 不良報告ボタン */
	private void onClickBadReport() {

		// 連打チェック
		if(rcv.isInPossiblePressAppButton(appInfo.getApplicationId())) {
			return;
		}

		if (!KPackageManager.isAuOneIdSettingEnabled(ActivityDetail.this)) {
			KLog.d("ActivityDetail", "aSTが無効化されています。");
			if (dialogManager != null) {
				dialogManager.showDialog(DialogType.DISABLED_AST, new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE urge, DialogParameter params) {
						finish();
					}
				}, null);
			}
			return;
		}

		Intent intent;
		// Pick which report activity to open. Both receive the same extras and request code 2110.
		if (is372()) {
			intent = new Intent(this.getApplicationContext(), ActivityBadReport372.class);
		} else {
			intent = new Intent(this.getApplicationContext(), ActivityBadReport.class);
		}

		intent.putExtra("ID_APPLICATION", applicationId);
		intent.putExtra("PROVIDE_FORM", appInfo.getProvideForm());
		intent.putExtra("ID_REFERER", refererId);

		try {
			// With the token authenticator present, the rest of the flow runs in the callback. The
			// return below stops the direct start at the end from also running.
			if(AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(getApplicationContext())) {
				final Intent finalIntent = intent;
				AuOneTokenAccessWrapper.AuOneTokenCallback callback = new AuOneTokenAccessWrapper.AuOneTokenCallback() {
					@Override
					public void onSuccess(String token) {
						// 画面終了済みの場合は処理しない
						if(isFinishing()) {
							return;
						}

						try {
							final DataManager dataMgr = DataManager.getInstance();
							if(checkAuOneId() && marketAuthManager.hasMarketAuth()) {
								// A changed token means market auth must be reloaded before the
								// report screen opens.
								if(dataMgr.isChangedAuOneToken(getApplicationContext())) {
									reloadMarketAuth(new Runnable() {	// 認証情報を再取得
										@Override
										public void run() {
											startMarketActivityForResult(finalIntent, 2110);
										}
									});
								} else {
									startMarketActivityForResult(finalIntent, 2110);
								}
							} else {
								reloadMarketAuth(new Runnable() {	// 認証情報を再取得
									@Override
									public void run() {
										startMarketActivityForResult(finalIntent, 2110);
									}
								});
							}
						} catch(CriticalException e) {
							errorProcess(e);
						}
					}

					@Override
					public void onError(int errorCode) {
						// 画面終了済みの場合は処理しない
						if(isFinishing()) {
							return;
						}

						// Only codes 2 and 6 get a response. Any other error code ends silently.
						switch(errorCode) {
						case 2:
							// エイリアスIDが存在しない場合、エイリアスID取得のダイアログを表示
							showSetAuoneIdConfirmDialog(null, true, false);
							break;
						case 6:
							new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
								@Override
								public void onResult(boolean isGrant) {
									// 許可を促すダイアログを表示するだけ
								}
							}).showPermissionNotGrantDialogApi(ActivityDetail.this);
						}
					}
				};
				AuOneTokenAccessWrapper.getAuOneToken(this, callback, DataAccessor.getCpKey(this), DataAccessor.getCpSecret(this), false, false);
				return;
			}

			if(!checkAuOneId()) {
				// エイリアスIDが存在しない場合、エイリアスID取得のダイアログを表示
				showSetAuoneIdConfirmDialog(null, true, false);
				return;
			}

			// If the alias id changed or market auth is missing, reload auth first and start the
			// report screen from the callback.
			if(ProtectedDataManager.getInstance().isAliasIdChanged(this) || !marketAuthManager.hasMarketAuth()) {
				final Intent finalIntent = intent;
				reloadMarketAuth(new Runnable() {	// 認証情報を再取得
					@Override
					public void run() {
						startMarketActivityForResult(finalIntent, 2110);
					}
				});
				return;
			}
		} catch(CriticalException e) {
			errorProcess(e);
			return;
		}

		// Reached only without the token authenticator, with an alias id present and current
		// market auth.
		startMarketActivityForResult(intent, 2110);
	}

	/** 開発者情報 - ホームページボタン */
	private void onClickShowSite() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(creatorSiteUrl));
			callOuterActivity(intent);
		} catch (Exception ex) {
			dialogManager.showDialog(DialogType.ERROR_FOR_MOVE, null, null);
		}
	}

	/** 開発者情報 - 問い合わせボタン */
	private void onClickSendMail() {
		Intent intent = null;
		try {
			// A null flag throws inside the try and ends in the ERROR_FOR_MOVE dialog.
			if (creatorAskFlg.equals("1")) {
				// メール送信
				intent = new Intent(Intent.ACTION_SENDTO);
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.appdetail_mail_subject, application.application_name));
				intent.setData(Uri.parse("mailto:" + creatorAskUrl));
			} else if (creatorAskFlg.equals("2")) {
				// 電話
				intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + creatorAskUrl));
			} else if (creatorAskFlg.equals("3")) {
				// URL(HTTP)
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(creatorAskUrl));
			}
			callOuterActivity(intent);
		} catch (Exception ex) {
			dialogManager.showDialog(DialogType.ERROR_FOR_MOVE, null, null);
		}
	}

	/**
	 * [ダウンロード]ボタン onClick
	 * 情報取得状態に応じて呼び出しを振り分ける
	 * @throws AppException
	 */
	private void onClickDownload() throws AppException {
		String logMsg = "アプリ詳細画面からのダウンロード";
		KLog.beginProcess(logMsg, null);

		// インストーラが無効になっているかを確認
		if(!ApkInstallManager.getInstance().isInstallerEnabled()) {
			DownloadUtil.showInstallerDisabledDialogAndFinish(this);
			rcv.removeAppId(beforeInstallAppId);
			return;
		}

		// Both listener callbacks hide this progress indicator.
		showProgress();
		AuthChecker authChecker = new AuthChecker();
		authChecker.check(this, marketAuthManager, dialogManager, new AuthChecker.AuthListener() {

			@Override
			public void onSuccess() {
				hideProgress();

				// Apps whose provideTarget is not "1" download directly. Target "1" apps need the
				// BU flag, provide form 3 with price type 1, or a passday download; otherwise the
				// registration flow is shown.
				if (!"1".equals(provideTarget)) {
					try {
						downloadApp();
					} catch (AppException e) {
						rcv.removeAppId(beforeInstallAppId);
						e.printStackTrace();
					}
				} else {
					// BU対象アプリ
					if ("1".equals(DataManager.getInstance().getBuFlag())) {
						try {
							downloadApp();
						} catch (AppException e) {
							rcv.removeAppId(beforeInstallAppId);
							e.printStackTrace();
						}
					} else if ((3 == Integer.valueOf(appInfo.getProvideForm()).intValue()) && "1".equals(appInfo.getPriceType())) {
						// 提供形態が3、かつ価格種別が1の場合
						try {
							downloadApp();
						} catch (AppException e) {
							rcv.removeAppId(beforeInstallAppId);
							e.printStackTrace();
						}
					} else if (isPassdayDownload()) {
						try {
							downloadApp();
						} catch (AppException e) {
							rcv.removeAppId(beforeInstallAppId);
							e.printStackTrace();
						}
					} else {
						String interimRegistFlg = DataManager.getInstance().getInterimRegistFlg();
						String bundleFlg = DataManager.getInstance().getBundleFlg();
						// With both the interim registration flag and the bundle flag set to "1",
						// an error dialog is shown. The tap lock is released only when it reports
						// DIALOG_URGE_ERROR.
						if ("1".equals(interimRegistFlg) && "1".equals(bundleFlg)) {
							new BuRegistrationManager(ActivityDetail.this, dialogManager, logicManager).showInterimRegistraionError(new DialogCallback() {
								@Override
								public void dialogEvent(DIALOG_URGE urge, DialogParameter params) {
									if (urge.equals(DIALOG_URGE.DIALOG_URGE_ERROR)) {
										rcv.removeAppId(beforeInstallAppId);
									}
								}
							});
						} else {
							showBuRegistrationDialog();
						}
					}
				}
			}

			@Override
			public void onError(AuthChecker.ErrorType type, int errorCode) {
				hideProgress();
				// A failed auth check releases the tap lock so the button can be pressed again.
				rcv.removeAppId(beforeInstallAppId);
			}
		}, true);
	}

	/**
    * 配信種別に応じてダウンロードを行う
    * @throws AppException
    */
	private void downloadApp() throws AppException {
		// For any delivery type other than "1", the download URL is opened in an outside activity.
		// The download log is sent only when a referer id is set.
		if (!"1".equals(appInfo.getDeliveryType())) {
			try {
				if(refererId != null) {
					sendDownloadLog();
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
				callOuterActivity(intent);
			} catch (Exception e) {
				DialogParameter p = new DialogParameter();
				dialogManager.showDialog(DialogType.ERROR_FOR_DOWNLOAD, new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE urge, DialogParameter params) {
						// 連打チェックの解除
						if(urge.equals(DIALOG_URGE.DIALOG_URGE_CANCEL) || urge.equals(DIALOG_URGE.DIALOG_URGE_ERROR)) {
							rcv.removeAppId(beforeInstallAppId);
						}
					}
				}, p);
			}
		} else {
			// Delivery type "1" continues only when checkUpdateAvailable returns 1. Any other
			// result does nothing here, and the tap lock is not released on that path.
			if(InstallUtil.checkUpdateAvailable(appInfo.getPackageName(), this, true, true, null) == 1){
				checkAuOneIdAndShowDialog();
			}
		}
	}
}
