/*
 * Feeds a flat tablet list of purchased apps and app packs. Items are sorted into four buckets by
 * price type and shown in this order: monthly packs, monthly single apps, other packs, other
 * single apps. Callers add items through addSingleApp and addAppPack, getItem maps a flat position
 * onto those buckets, and getView binds each row, resetting every visibility first because rows
 * are recycled. Taps on name, author, icon or charge logo open a detail or pack-list screen
 * through the hosting activity. The delete button asks LogicManager to hide the app and, on
 * success, drops it from the single-app buckets and refreshes.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityDetail;
import com.lanretix.market.activity.ActivityMyDownloadsTablet;
import com.lanretix.market.activity.ActivityPackAppList;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.PurchaseAdapter.APP_TYPE;
import com.lanretix.market.ui.PurchaseAdapter.AppPack;
import com.lanretix.market.ui.PurchaseAdapter.GroupItem;
import com.lanretix.market.ui.PurchaseAdapter.SingleApp;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;

import java.util.ArrayList;
import java.util.List;

public class PurchaseAdapterTablet extends BaseAdapter {
	private static final String TAG = "PurchaseAdapter";

	// ワンアプリ月額
	private static final int PRICE_TYPE_MONTHLY = 4;

	// パック月額
	private static final int PRICE_TYPE_PACK_MONTHLY = 6;

	// ワンアプリ月額
	public static final int PURCHASE_TYPE_SINGLE_MONTHLY = 1;

	// パック月額
	public static final int PURCHASE_TYPE_PACK_MONTHLY = 0;

	// ワンアプリダウンロード
	public static final int PURCHASE_TYPE_SINGLE_DL = 3;

	// パックダウンロード
	public static final int PURCHASE_TYPE_PACK_DL = 2;

	/**
	 * Each bucket keeps insertion order, and an item goes into exactly one bucket because each add
	 * method picks one branch.
	 */
	private List<SingleApp> mSingleApps = new ArrayList<SingleApp>();
	private List<SingleApp> mSingleAppsMonthly = new ArrayList<SingleApp>();
	private List<AppPack> mAppPacks = new ArrayList<AppPack>();
	private List<AppPack> mAppPacksMonthly = new ArrayList<AppPack>();

	/**
	 * The index into this array is the bucket number stored in PurchaseObj.getType. Its order 0 to
	 * 3 matches the PURCHASE_TYPE constants (pack monthly 0, single monthly 1, pack download 2,
	 * single download 3) and fixes the order in which rows appear.
	 */
	private List<?>[] mList = { mAppPacksMonthly, mSingleAppsMonthly, mAppPacks,
			mSingleApps };

	private LayoutInflater mInflater = null;
	private LogicManager mLogicManager = null;
	private KPackageManager mPm = null;
	private View mRootView = null;
	private ActivityMyDownloadsTablet mActivity = null;
	/**
	 * The scale type the layout gives the icon, read from the first bound row so single-app rows
	 * can restore it on recycled views after a pack row switched them to FIT_XY.
	 */
	private ScaleType mIconScaleType = null;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param logicManager
	 *            アプリケーション内で共通の {@link LogicManager}
	 */
	public PurchaseAdapterTablet(Context context, View rootView,
			ActivityMyDownloadsTablet activity, LogicManager logicManager) {
		// Only the inflater and a KPackageManager are derived from the context; the activity is
		// kept for starting screens and loading the pack icon, and the root view for building
		// intents.
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLogicManager = logicManager;
		mPm = new KPackageManager(context);
		mRootView = rootView;
		mActivity = activity;
	}

	/**
	 * リセット
	 */
	public void resetPurchaseAdapterTablet() {
		// The array is rebuilt with the new lists because it holds references to the old ones;
		// without that, getItem would keep reading the discarded lists while the add methods
		// filled the new ones.
		mSingleApps = new ArrayList<SingleApp>();
		mSingleAppsMonthly = new ArrayList<SingleApp>();
		mAppPacks = new ArrayList<AppPack>();
		mAppPacksMonthly = new ArrayList<AppPack>();
		mList = new List<?>[] { mAppPacksMonthly, mSingleAppsMonthly, mAppPacks,
				mSingleApps };
	}

	/**
	 * ワンアプリ情報を追加。
	 *
	 * @param app
	 *            追加するアプリ情報
	 */
	public void addSingleApp(SingleApp app) {
		// Only price type 4 counts as monthly here; every other value, including the pack monthly
		// type 6, lands in mSingleApps.
		if (app.getPriceType() == PRICE_TYPE_MONTHLY) {
			mSingleAppsMonthly.add(app);
		} else {
			mSingleApps.add(app);
		}
	}

	/**
	 * アプリパック情報を追加。
	 *
	 * @param pack
	 *            追加するアプリパック情報
	 */
	public void addAppPack(AppPack pack) {
		// Only price type 6 counts as monthly for packs; anything else goes to mAppPacks.
		if (pack.getPriceType() == PRICE_TYPE_PACK_MONTHLY) {
			mAppPacksMonthly.add(pack);
		} else {
			mAppPacks.add(pack);
		}
	}

	@Override
	public Object getItem(int position) {
		// Walks the buckets in mList order, subtracting each bucket's size from the position. With
		// sizes 2, 1, 0 and 3, position 3 gives index 3 (not below 2), then 1 (not below 1), then
		// 0 (not below 0), then 0 (below 3), so the result is bucket 3 with mSingleApps.get(0).
		int startPosition = 0;
		int index = 0;

		index = position - startPosition;
		if (index < mList[0].size()) {
			return new PurchaseObj(0, mList[0].get(index));
		}

		startPosition = mList[0].size();
		index = position - startPosition;
		if (index < mList[1].size()) {
			return new PurchaseObj(1, mList[1].get(index));
		}

		startPosition += mList[1].size();
		index = position - startPosition;
		if (index < mList[2].size()) {
			return new PurchaseObj(2, mList[2].get(index));
		}

		startPosition += mList[2].size();
		index = position - startPosition;
		if (index < mList[3].size()) {
			return new PurchaseObj(3, mList[3].get(index));
		}

		// Positions at or beyond getCount fall through to null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// 位置をIDとする
		return (long) position;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		// The sum of the four buckets, which is exactly the range of positions getItem can
		// resolve.
		return mSingleApps.size() + mSingleAppsMonthly.size()
				+ mAppPacks.size() + mAppPacksMonthly.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupItem item = null;
		// A null from getItem, or an object that is not a GroupItem, throws here, and the row
		// falls back to the recycled view unchanged.
		try {
			item = (GroupItem) ((PurchaseObj) getItem(position)).getObj();
		} catch (Exception e) {
			return convertView;
		}
		if (item == null) {
			return convertView;
		}

		View view = convertView;
		boolean iconFlag = false;
		if (view == null) {
			// 初回時にレイアウトからViewを作成する
			view = mInflater.inflate(R.layout.appdatacolumn_mydld, null);
		}

		// アプリ名
		TextView appnameTextView = (TextView) view
				.findViewById(R.id.appdatacolumn_appname);

		// 作者
		TextView authorNameTextView = (TextView) view
				.findViewById(R.id.appdatacolumn_authorname);

		// アイコン
		ImageView iconImageView = (ImageView) view
				.findViewById(R.id.appdatacolumn_icon);
		if (mIconScaleType == null) {
			mIconScaleType = iconImageView.getScaleType();
		}

		// バージョン
		TextView versionTextView = (TextView) view
				.findViewById(R.id.mydownload_list_version);

		// アップデートあり（バージョン欄の下にあるもの）
		TextView versionUpdateTextView = (TextView) view
				.findViewById(R.id.mydownload_list_version_update);

		// 起動ボタン
		final Button bootAppButton = (Button) view
				.findViewById(R.id.mydownload_list_boot_app);

		ImageView appdatacolumnSmartpassAppLogo = (ImageView) view
				.findViewById(R.id.appdatacolumn_smartpass_app_logo);

		// Packアプリダウンロード：左上アイコン
		ImageView appdatacolumnPackAppLogo = (ImageView) view
				.findViewById(R.id.appdatacolumn_pack_app_logo);

		// 有料アプリロゴ
		ImageView appdatacolumnChargeAppLogo = (ImageView) view
				.findViewById(R.id.appdatacolumn_charge_app_logo);

		// 削除ボタン
		final Button deleteAppButton = (Button) view
				.findViewById(R.id.mydownload_list_delete_app);

		// 利用権アイコン
		TextView rightToUseIconTextView = (TextView) view
				.findViewById(R.id.mydownload_list_right_to_useicon);

		// リスト中央部の進捗アイコン
		ImageView progressIcon = (ImageView) view
				.findViewById(R.id.appdatacolumn_icon_progress);

		// リスト中央部の進捗テキスト
		LinearLayout progressText = (LinearLayout) view
				.findViewById(R.id.appdatacolumn_progress_text);

		// リスト右側のボタンスイッチャ
		ViewSwitcher buttonSwitcher = (ViewSwitcher) view
				.findViewById(R.id.mydownload_list_button_switcher);
		buttonSwitcher.switchChildByIndex(1);

		// 進捗関連の制御
		progressIcon.setVisibility(View.GONE);
		// Recycled rows keep whatever a previous item made visible, so the progress views and all
		// three logos are hidden before the current item decides what to show.
		progressText.setVisibility(View.GONE);
		appdatacolumnSmartpassAppLogo.setVisibility(View.GONE);
		appdatacolumnPackAppLogo.setVisibility(View.GONE);
		appdatacolumnChargeAppLogo.setVisibility(View.GONE);

		// One tag object is shared by the name, author, icon and charge logo. Their listeners read
		// the item back from the view's tag at click time, so a recycled row opens the item it
		// currently shows.
		ButtonTagObj btnTagObj = new ButtonTagObj(item.getType(), item, null);

		// アプリ名ラベルの設定
		appnameTextView.setText(item.getName());
		appnameTextView.setTag(btnTagObj);
		appnameTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ButtonTagObj tag = (ButtonTagObj) v.getTag();
				startMarketActivityFromItem(tag.getButtonType(), tag.getItem());
			}
		});

		// 作者名ラベルの設定
		authorNameTextView.setText(item.getAuthor());
		authorNameTextView.setTag(btnTagObj);
		authorNameTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ButtonTagObj tag = (ButtonTagObj) v.getTag();
				startMarketActivityFromItem(tag.getButtonType(), tag.getItem());
			}
		});

		// Single apps show their own bitmap with the layout's scale type; packs always show the
		// bundled charge logo stretched with FIT_XY.
		if (item.getType() == APP_TYPE.TYPE_SINGLEAPP) {
			iconImageView.setScaleType(mIconScaleType);
			if (item.getIcon() != null) {
				iconFlag = true;
				iconImageView.setImageBitmap(item.getIcon());
			} else {
				// Without a bitmap the icon is cleared and, through iconFlag, left unclickable.
				iconImageView.setImageDrawable(null);
			}
		} else {
			iconFlag = true;
			Drawable drawable = mActivity.getResources().getDrawable(
					R.drawable.app_list_charge_logo_9);
			iconImageView.setImageDrawable(drawable);
			iconImageView.setScaleType(ScaleType.FIT_XY);
		}

		// Clickability follows whether an image was set. The else branch removes the tag and
		// listener a previous item left on a recycled row.
		if (iconFlag == true) {
			iconImageView.setTag(btnTagObj);
			iconImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ButtonTagObj tag = (ButtonTagObj) v.getTag();
					startMarketActivityFromItem(tag.getButtonType(), tag
							.getItem());
				}
			});
		} else {
			iconImageView.setTag(null);
			iconImageView.setOnClickListener(null);
		}

		// 有料アプリ対応
		if (ApplicationInfo.isTopay(item.getTopay())) {
			// リスト最右部の「有料ロゴボタン」を表示
			appdatacolumnChargeAppLogo.setVisibility(View.VISIBLE);

			// The logo gets its listener only for items to be paid; for other items it stays
			// hidden by the reset at the top.
			appdatacolumnChargeAppLogo.setTag(btnTagObj);
			appdatacolumnChargeAppLogo
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ButtonTagObj tag = (ButtonTagObj) v.getTag();
							startMarketActivityFromItem(tag.getButtonType(),
									tag.getItem());
						}
					});
		}

		// 削除ボタンを設定
		if (item instanceof SingleApp) {

			SingleApp app = (SingleApp) item;

			KLog.d(TAG, app.getName() + " / " + app.getPackageName() + " / "
					+ String.valueOf(app.getPriceType()) + " / "
					+ String.valueOf(!mPm.existsPackageWithStub(app.getPackageName(), true)));

			// 端末にインストール済みか判断する
			boolean isContract = mPm.existsPackageWithStub(app.getPackageName(), true);

			// 未インストールで価格種別が1〜3の場合のみ削除処理を設定する
			if (isContract == false
					 && (app.getPriceType() == 1 || app
							.getPriceType() == 2 || app
							.getPriceType() == 3)) {

				// Reached only for apps that existsPackageWithStub does not find and whose price
				// type is 1, 2 or 3. This branch only wires the click; the block further down
				// decides visibility.
				try {
					deleteAppButton.setTag(app);
					deleteAppButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// The app is read from the button's tag, so the click acts on the app
							// the row shows now.
							final SingleApp singleApp = (SingleApp) v.getTag();
							LogicParameter param = new LogicParameter();
							param.put("application_id", singleApp.getId());
							KLog.d(TAG, "マイアプリから削除がクリック：" + singleApp.getId() + " / " + singleApp.getPackageName());
							// Runs SET_APP_HIDDEN with the application id; the callback either
							// updates the list or reports an error.
							mLogicManager.interruptStart(LogicType.SET_APP_HIDDEN, new LogicCallback() {
								@Override
								public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {

									// A non-zero result code is only logged, and the row stays in
									// the list.
									if (param.getResultCode() != 0) {
										KLog.e(TAG, "SET_APP_HIDDEN end. / error : " + String.valueOf(param.getResultCode()));
									} else {
										KLog.d(TAG,
												"SET_APP_HIDDEN end.");

										// Adapterから削除
										int index = -1;
										// indexOf relies on equals. A match in mSingleApps wins,
										// and mSingleAppsMonthly is searched only when the app is
										// absent there; pack buckets are never touched.
										if (0 <= (index = mSingleApps.indexOf(singleApp))) {
											mSingleApps.remove(index);
										} else if (0 <= (index = mSingleAppsMonthly.indexOf(singleApp))) {
											mSingleAppsMonthly.remove(index);
										}
										notifyDataSetChanged();
									}
								}

								@Override
								public void taskCancelCallback(LogicType type, LogicParameter param) {

									KLog.e(TAG, "SET_APP_HIDDEN end. / error : taskCancelCallback");

									DialogManager dialogManager = DialogManager.getInstance();
									// The send-progress dialog is closed before the null check, so
									// it is dismissed even when no parameter arrives.
									dialogManager.finished(DialogType.SEND_PROGRESS);

									if (param == null) {
										return;
									}

									int responseCode = param.getResultCode();

									// 501: リクエストエラー（Telegram エラー）　の場合
									// 536: セッションエラーの場合
									// 567: アプリバージョンエラー
									// 589: スマートパス毎の全契約解除されている場合(強制終了)
									// 533: 子供ユーザの課金利用制限設定状態が取得できなかった場合(強制終了)
									// 534: 子供ユーザの課金利用制限設定状態値が異常な場合(強制終了)
									if (responseCode == 501
											|| responseCode == 536
											|| responseCode == 567
											|| responseCode == 589
											|| responseCode == 533
											|| responseCode == 534) {
										// Listed codes are handed to the ERROR dialog inside a
										// TelegramException under KEY_EXCEPTION; other codes only
										// close the progress dialog.
										TelegramException e = new TelegramException();
										e.serverResultCode = param.getResultCode();
										DialogParameter dialogParam = new DialogParameter();
										dialogParam.put("KEY_EXCEPTION", e);
										dialogManager.showDialog(DialogType.ERROR, null, dialogParam);
									}
								}
							}, param);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					KLog.e(TAG, "Exception : " + e.getMessage());
				}
			} else {
				// それ以外は非表示
				deleteAppButton.setVisibility(View.GONE);
				// Clearing the tag and listener keeps a recycled row from deleting the app it
				// showed before.
				deleteAppButton.setTag(null);
				deleteAppButton.setOnClickListener(null);
			}

			// 削除ボタンを表示するか判断
			if (deleteAppButton != null) {

				// 公開・リリース区分
				boolean isPublicFlag =
						"1".equals(app.getPublicFlag())
								&& !"9".equals(app.getDelFlag());

				// 月額（ワンアプリ or パック）
				boolean isMonthlyFlag = ((app.getPriceType() == PRICE_TYPE_MONTHLY) || (app.getPriceType() == PRICE_TYPE_PACK_MONTHLY));

				// These flags are combined with the installed and monthly checks, and the final if
				// sets the button's visibility after the listener branch above. For example, a
				// not-installed app with price type 2 gets the click listener but stays hidden
				// when its public flag is not "1" or its delete flag is "9".
				boolean isSDA = app.isSda();

				boolean isSTBPreset = app.isStbPreset();

				// 公開、非削除、未インストール、月額以外、SDA・STBプリセット以外の場合
				if (isPublicFlag
						&& !isContract
						&& !isMonthlyFlag
						&& !isSDA
						&& !isSTBPreset) {
					// 表示
					deleteAppButton.setVisibility(View.VISIBLE);
				} else {
					// 非表示
					deleteAppButton.setVisibility(View.GONE);
				}
			}
		} else {
			// Packs never get a delete button.
			deleteAppButton.setVisibility(View.GONE);
		}

		// 価格表示テキスト取得
		int price = KStringUtil.parseInt(item.getPrice(), 0);
		// A missing or unparsable price or amount falls back to 0 before formatting.
		int amount = KStringUtil.parseInt(item.getAmount(), 0);
		String priceInfoText = KStringUtil.getPriceText(view.getContext(),
				price, item.getPriceType(), amount, true);

		// リスト右側のボタン:起動ボタンは非表示とする
		bootAppButton.setVisibility(View.GONE);

		// リスト右側のバージョンテキストは価格を表示するために使う
		versionTextView.setVisibility(View.VISIBLE);

		// リスト中央部のアップデートあり、利用権ありを共に非表示とする
		versionUpdateTextView.setVisibility(View.GONE);
		rightToUseIconTextView.setVisibility(View.GONE);

		// versionTextViewはバージョンではなく価格を表示する
		versionTextView.setSingleLine(false);
		// The version slot holds the price text instead, so single-line mode is turned off and the
		// text is centred.
		versionTextView.setGravity(Gravity.CENTER);
		versionTextView.setText(priceInfoText);

		return view;
	}

	/**
	 * アイテムの種類に応じた画面を起動
	 */
	private void startMarketActivityFromItem(PurchaseAdapter.APP_TYPE type,
			GroupItem item) {
		// Single apps open the detail screen, and packs open their pack list. Only pack price
		// types 5 and 6 add PARAM_PACK_MONTHLY_ACCOUNTFLG, as "2" and "3"; other pack types get no
		// extra. Any other item type starts nothing.
		Intent intent = null;
		switch (type) {
		case TYPE_SINGLEAPP:
			intent = createIntentForAppDetail((PurchaseAdapter.SingleApp) item);
			mActivity.startMarketActivity(intent);
			break;
		case TYPE_PACKAPP:
			intent = ActivityPackAppList.createIntent(mRootView.getContext(),
					(PurchaseAdapter.AppPack) item);
			if (5 == ((PurchaseAdapter.AppPack) item)
					.getPriceType()) {

				intent.putExtra(
						"PARAM_PACK_MONTHLY_ACCOUNTFLG",
						"2");
			} else if (6 == ((PurchaseAdapter.AppPack) item)
					.getPriceType()) {

				intent.putExtra(
						"PARAM_PACK_MONTHLY_ACCOUNTFLG",
						"3");
			}
			mActivity.startMarketActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * ワンアプリの詳細画面を起動するIntentを作成
	 */
	private Intent createIntentForAppDetail(SingleApp app) {
		// The provide target is used as it is only when the shared BuFlag is "1"; otherwise it is
		// forced to "2".
		String subContractType = app.getProvideTarget();

		if (!"1".equals(DataManager.getInstance().getBuFlag())) {
			subContractType = "2";
		}

		String detailType = "general";
		Intent intent = new Intent(mRootView.getContext(), ActivityDetail.class);
		intent.putExtra("ID_APPLICATION", app.getId());
		intent.putExtra("ID_MY_DOWNLOAD", true);
		intent.putExtra("provide_target", subContractType);
		// Target "1" picks the account-history referer and detail type bu. Anything else,
		// including null, picks the single-app referer and general.
		if ("1".equals(subContractType)) {
			intent.putExtra("ID_REFERER", mRootView.getContext()
					.getString(R.string.referer_id_account_history));
			detailType = "bu";
		} else {
			intent.putExtra("ID_REFERER", mRootView.getContext()
					.getString(
							R.string.referer_id_account_history_for_single));
		}
		// The detail type is stored on the shared DataManager instance, not in the intent, so each
		// call replaces the value left by the previous one.
		DataManager.getInstance().setDetailType(detailType);
		return intent;
	}

	/**
	 * ボタンTAGクラス
	 */
	private class ButtonTagObj {
		/**
		 * Pairs an item with its type, so click listeners can dispatch without reading from the
		 * adapter again.
		 */
		private APP_TYPE buttonType;
		private GroupItem item = null;

		public ButtonTagObj(APP_TYPE buttonType, GroupItem item,
				Button targetButton) {
			this.buttonType = buttonType;
			this.item = item;
		}

		public APP_TYPE getButtonType() {
			return buttonType;
		}

		public GroupItem getItem() {
			return item;
		}
	}

	public class PurchaseObj {
		/**
		 * The bucket number 0 to 3 in mList order, which lets callers tell monthly items from
		 * download items and packs from single apps.
		 */
		private int type = 0;
		private Object obj = null;

		public PurchaseObj(int type, Object obj) {
			this.type = type;
			this.obj = obj;
		}

		public int getType() {
			return type;
		}

		public Object getObj() {
			return obj;
		}
	}
}
