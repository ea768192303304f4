/*
 * Builds the list shown in a bulk-download AlertDialog from a list of ApplicationInfo. The caller
 * constructs the manager and then calls update. update sorts each app into a downloadable,
 * unsupported-on-device, already-installed or NOT_TARGET group and sizes the header through
 * initListView. It then adds labels and group adapters to one MultipleDownloadAdapter, optionally
 * adds a Wi-Fi footer, and sets the adapter on the list. Icons are queued as GET_IMAGE tasks on
 * the shared LogicManager, and mIconCallback stores each result in its row data and refreshes the
 * combined adapter. After update, existSupportApps and getSupportAppInfoList expose the
 * downloadable group.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.DownloadAppData;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KPackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * アプリ一括ダウンロード画面を管理するクラス。
 *
 */
public class DownloadAppsListManager {

	/************************* 一括ダウンロード用パラメーター *************************/
	/** パラメータ設定用 ： アプリ情報のキー */
	private static final String PARAM_APPLICATION_INFO = "appInfo";

	/************************* メンバ変数 *************************/
	/** メインActivity */
	private Activity mActivity = null;

	/** ダイアログビルダー */
	private AlertDialog.Builder mBuilder = null;

	/** ロジックマネージャ */
	private LogicManager mLogicManager = null;

	/** 一括ダウンロードするアプリ情報 */
	private List<ApplicationInfo> mAppInfoList = null;

	/** リストビュー */
	private ListView mListView = null;

	/** 複数アダプタのまとめアダプタ */
	private MultipleDownloadAdapter mMultiAdapter = null;

	/** ダウンロードサポートアプリの情報 */
	private List<ApplicationInfo> mSupportAppInfo = null;

	/** ダイアログにてWi-Fi設定案内を表示するかどうか */
	private boolean mIsShowWifiPrompting = false;

	/*************** カスタムListner **************/
	/** 設定ボタンクリックリスナ */
	private View.OnClickListener mWifiButtonListener = null;

	/************************* 各種コールバックリスナ *************************/
	/** アイコンイメージ取得コールバック */
	private LogicCallback mIconCallback = new LogicCallback() {
		// Runs when a GET_IMAGE task ends. The parameter carries back the same DownloadAppData
		// that getApplicationIcons stored under PARAM_APPLICATION_INFO, so setting its icon
		// updates the row data in place, and notifyDataSetChanged makes the rows redraw with the
		// drawable.
		@Override
		public void taskEndCallback(LogicType anLogicType, LogicParameter anLogicParam)
				throws AppException {
			Drawable appIconImage = (Drawable) anLogicParam.get("drawable");
			((DownloadAppData)anLogicParam.get(PARAM_APPLICATION_INFO)).setIcon(appIconImage);
			mMultiAdapter.notifyDataSetChanged();
		}

		// A cancelled icon task sets no drawable, so that row keeps its INVISIBLE placeholder, and
		// the queue is started again.
		@Override
		public void taskCancelCallback(LogicType anLogicType, LogicParameter anLogicParam) {
			mLogicManager.startQueue();
		}
	};

	/************************* 初期化系 *************************/
	/**
	 * コンストラクタ
	 */
	public DownloadAppsListManager(Activity anActivity, AlertDialog.Builder anBuilder, LogicManager anManager, List<ApplicationInfo> anAppInfoList, boolean anForm, View.OnClickListener anWifiButtonListner){
		this.mActivity = anActivity;
		this.mBuilder = anBuilder;
		this.mLogicManager = anManager;
		// The list is kept by reference, so update's removal of ERROR entries also changes the
		// caller's list.
		this.mAppInfoList = anAppInfoList;
		// anForm decides whether a large downloadable app may add the Wi-Fi footer.
		this.mIsShowWifiPrompting = anForm;
		this.mWifiButtonListener = anWifiButtonListner;

		//一括ダウンロード対象のアプリ情報が無ければ空のリストを使用する。
		if(null == mAppInfoList){
			// An empty list lets update and initListView use size and iterator without null
			// checks, and it leads to the "support nothing" header text.
			mAppInfoList = new ArrayList<ApplicationInfo>();
		}

		//複数アダプタのインスタンス生成
		mMultiAdapter = new MultipleDownloadAdapter();

		//ListView用のアプリ情報生成
		mSupportAppInfo = new ArrayList<ApplicationInfo>();
	}

	/**
	 * リストビューの初期化及び追加を行う。
	 *
	 * @param anUnsupportSize ダウンロード対象外のアプリ件数
	 */
	private void initListView(int anUnsupportSize) {
		//リストラベルView作成
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		// Inflated with no parent because the whole view is handed to the dialog builder at the
		// end rather than attached here.
		View downloadAppsView = inflater.inflate(R.layout.download_apps, null);
		// anUnsupportSize counts every app that can't be downloaded: unsupported, installed or
		// NOT_TARGET. Subtracting it from mAppInfoList's size, which already lacks ERROR entries,
		// tells whether anything is downloadable. Example: 5 apps with one ERROR leave 4. With 2
		// unsupported and 1 installed the count is 3, and 4 - 3 = 1, so the explanation and the
		// unsupported-count text show. If all 4 are non-downloadable, the "support nothing" text
		// shows instead.
		mListView = (ListView) downloadAppsView.findViewById(R.id.download_apps_list);

		//非対応説明文作成
		String unsupportApplicationMessage = mActivity.getString(R.string.download_apps_unsupport, anUnsupportSize);

		//非対応説明文挿入
		View downloadAppsHeaderView = inflater.inflate(R.layout.download_apps_header, null);
		((TextView)downloadAppsHeaderView.findViewById(R.id.download_apps_unsupport)).setText(unsupportApplicationMessage);

		//サポートアプリなし時の処理追加
		if(0 == mAppInfoList.size()){
			((TextView)downloadAppsHeaderView.findViewById(R.id.download_apps_support_nothing)).setVisibility(View.VISIBLE);
		}
		else{
			//ダウンロード可能アプリが存在する場合のみ説明文表示
			if((mAppInfoList.size()-anUnsupportSize) > 0){
				//サポート対象アプリ説明表示
				((TextView)downloadAppsHeaderView.findViewById(R.id.download_apps_explain)).setVisibility(View.VISIBLE);
				//設置端末非対応件数表示
				if(anUnsupportSize > 0){
					((TextView)downloadAppsHeaderView.findViewById(R.id.download_apps_unsupport)).setVisibility(View.VISIBLE);
				}
			}else{
				((TextView)downloadAppsHeaderView.findViewById(R.id.download_apps_support_nothing)).setVisibility(View.VISIBLE);
			}
		}

		// The header is added as non-selectable. update calls this before setAdapter, the order
		// older ListView versions require for header views.
		mListView.addHeaderView(downloadAppsHeaderView, null, false);

		//ダイアログにビューセット
		mBuilder.setView(downloadAppsView);
	}

	/**
	 * 一括ダウンロードリストの更新を行う.<br>
	 * インストールされたアプリケーションが存在しないか、更新可能なアプリケーションが<br>
	 * ないかを判断する。更新可能なアプリケーションやインストールされていないアプリケーションが
	 * 存在しない場合は、アプリケーションリストへのリスト追加を行わない。<br>
	 */
	public void update(){

		// The Wi-Fi threshold is read from this singleton and parsed with Long.parseLong each time
		// a downloadable app is found. A non-numeric value throws NumberFormatException out of
		// update.
		DataManager	dataManager = DataManager.getInstance();

		// This label is prefixed to each app's size text from DownloadUtil, so the size line reads
		// as label plus formatted size.
		String dataSizeString = mActivity.getString(R.string.download_apps_appsize);
		//サポート対象アプリの情報
		List<DownloadAppData> supportAppDataList = new ArrayList<DownloadAppData>();
		//既にインストールされているアプリの情報
		List<DownloadAppData> installedAppDataList = new ArrayList<DownloadAppData>();
		//非対応機種用リスト
		List<DownloadAppData> unsupportappDataList = new ArrayList<DownloadAppData>();
		//au以外の更新可能なアプリ一覧
		List<DownloadAppData> exceptAuAppDataList = new ArrayList<DownloadAppData>();

		// Once true it stays true, and later apps skip the size check, so one large downloadable
		// app is enough for the footer.
		boolean showWifiSetting = false;

		//アプリ情報を基にアダプタを生成する
		for(Iterator<ApplicationInfo> infoIter = mAppInfoList.iterator();infoIter.hasNext();){
			//アプリケーション情報取得
			ApplicationInfo appInfo = infoIter.next();

			//ダウンロードAPP用データに変換
			DownloadAppData downloadAppData = new DownloadAppData();
			downloadAppData.setId(appInfo.getApplicationId());
			downloadAppData.setName(appInfo.getApplicationName());
			downloadAppData.setCreator(appInfo.getCreator());
			downloadAppData.setImageUrl(appInfo.getIcon_url());
			downloadAppData.setDataSize(dataSizeString + DownloadUtil.calculateDataSize(mActivity, appInfo.getDataSize()));

			// Only the flag value "1" marks an app as downloadable on this device. Any other
			// value, including null, sends it to the unsupported group.
			if("1".equals(appInfo.getAplDlFlg())){
				//リストに対象端末ダウンロード可能対象アプリ
				KPackageManager packageManager = new KPackageManager(mActivity);

				if(!packageManager.existsPackageWithStub(appInfo.getPackageName(), true)){
					//未インストールアプリ
					supportAppDataList.add(downloadAppData);
					// The downloadable group fills two parallel lists: display data for the
					// adapter, and the original ApplicationInfo that getSupportAppInfoList
					// returns.
					mSupportAppInfo.add(appInfo);

					//wifi設定が必要なサイズしきい値
					long limitWifiSettingSize = Long.parseLong(dataManager.getAuWifiSize());

					//Wi-Fi設定フラグがたっていない場合チェック
					if(!showWifiSetting){
						//Wi-Fi設定ダイアログ表示判定
						showWifiSetting = isShowWifiSetting(appInfo, limitWifiSettingSize);
					}
				}
				else{
					//インストール済みの場合は更新可能判定
					int appInstalledVersionCode = packageManager.getVersionCode(appInfo.getPackageName());
					int appMarketVersionCode = Integer.valueOf(appInfo.getApplicationVersionCode());

					// Only a strictly higher store version code counts as an update. Example:
					// installed 3 and store 4 goes on to checkUpdateAvailable, while installed 4
					// and store 4 is listed as installed.
					if(appMarketVersionCode > appInstalledVersionCode){
						//更新可否判定を行う
						int downloadStatus = InstallUtil.checkUpdateAvailable(appInfo.getPackageName(), mActivity, false, false, null);

						// TARGET joins the downloadable group and NOT_TARGET its own group. ERROR
						// drops the app from mAppInfoList through the iterator, which avoids
						// ConcurrentModificationException inside this loop. A status matching none
						// of the three puts the app in no group.
						if(InstallUtil.TARGET == downloadStatus){
							//取得したアイテムはリストに追加
							supportAppDataList.add(downloadAppData);
							mSupportAppInfo.add(appInfo);

							//wifi設定が必要なサイズしきい値
							long limitWifiSettingSize = Long.parseLong(dataManager.getAuWifiSize());

							//Wi-Fi設定フラグがたっていない場合チェック
							if(!showWifiSetting){
								//Wi-Fi設定ダイアログ表示判定
								showWifiSetting = isShowWifiSetting(appInfo, limitWifiSettingSize);
							}
						}
						else if(InstallUtil.NOT_TARGET == downloadStatus){
							//au以外のアプリ用リストに格納
							exceptAuAppDataList.add(downloadAppData);
						}
						else if(InstallUtil.ERROR == downloadStatus){
							//リストに格納せず対象から除外
							infoIter.remove();
						}
					}
					else{
						//インストール済みアプリのリストに格納
						installedAppDataList.add(downloadAppData);
					}
				}

			}
			else{
				//非対応アプリ
				//リストに格納
				unsupportappDataList.add(downloadAppData);
			}
		}

		//ListViewの更新
		initListView(unsupportappDataList.size() + installedAppDataList.size() + exceptAuAppDataList.size());

		//リストラベルView作成
		LayoutInflater inflater = LayoutInflater.from(mActivity);

		//ダウンロード対象アプリリスト
		DownloadAppsListAdapter downloadAppsAdapter = null;

		//非対応機種アプリ
		DownloadAppsListAdapter unsupportDeviceAppsAdapter = null;

		//既にインストールされているアプリ
		DownloadAppsListAdapter installedAppsAdapter = null;

		//au以外の更新可能なアプリ
		DownloadAppsListAdapter exceptAuAppsAdapter = null;

		//ダウンロード対象アプリリストが存在する場合
		if(supportAppDataList.size() > 0){
			//ダウンロードアプリの更新可能アダプタ生成
			downloadAppsAdapter = new DownloadAppsListAdapter(mActivity, supportAppDataList, true);
			// Groups are appended in a fixed order (downloadable, unsupported, installed,
			// NOT_TARGET) and only when non-empty. Only the downloadable adapter shows data sizes.
			mMultiAdapter.addAdapter(downloadAppsAdapter);
		}

		//ダウンロード対象アプリとダウンロード出来ないアプリの両方が存在する場合
		if(supportAppDataList.size() > 0 ){
			// The general separator label is added only when downloadable apps are followed by at
			// least one other group. Each other group below still gets its own label before its
			// rows.
			if(unsupportappDataList.size() > 0 || installedAppDataList.size() > 0 ||exceptAuAppDataList.size() > 0){
				View titleView = inflater.inflate(R.layout.download_apps_unsupport, null);
				mMultiAdapter.addLabel(titleView);
			}
		}

		//非対応機種アプリリストが存在する場合処理を行う
		if(unsupportappDataList.size() > 0){
			//ラベル追加
			View titleView = inflater.inflate(R.layout.download_apps_unsupport_for_device, null);
			mMultiAdapter.addLabel(titleView);
			//非対応機種アプリアダプタ生成
			unsupportDeviceAppsAdapter = new DownloadAppsListAdapter(mActivity, unsupportappDataList, false);
			mMultiAdapter.addAdapter(unsupportDeviceAppsAdapter);
		}

		//既にインストールされているアプリリストが存在する場合
		if(0 < installedAppDataList.size()){
			//ラベル追加
			View titleView = inflater.inflate(R.layout.download_apps_unsupport_for_installed, null);
			mMultiAdapter.addLabel(titleView);
			//既にインストールされているアプリアダプタ生成
			installedAppsAdapter = new DownloadAppsListAdapter(mActivity, installedAppDataList, false);
			mMultiAdapter.addAdapter(installedAppsAdapter);
		}

		//au以外の更新可能なアプリリストが存在する場合
		if(0 < exceptAuAppDataList.size()){
			//ラベル追加
			View titleView = inflater.inflate(R.layout.download_apps_unsupport_for_except_au, null);
			mMultiAdapter.addLabel(titleView);
			//au以外の更新可能なアプリアダプタ生成
			exceptAuAppsAdapter = new DownloadAppsListAdapter(mActivity, exceptAuAppDataList, false);
			mMultiAdapter.addAdapter(exceptAuAppsAdapter);
		}


		//wifi設定画面表示の場合リストビューにつける
		if(showWifiSetting){
			//リストのフッターにWi-Fi案内画面を付加
			View wifiSettingsView = inflater.inflate(R.layout.share_wifi, null);

			// The footer is also added as non-selectable and, like the header, before setAdapter
			// below.
			mListView.addFooterView(wifiSettingsView, null ,false);

			// The Wi-Fi layout is looked up through the list view and filled by
			// createWifiSettings, which makes it visible and wires the settings button.
			createWifiSettings((LinearLayout)mListView.findViewById(R.id.dlg_prompting_wifi_layout));
		}

		//アダプターセット
		mListView.setAdapter(mMultiAdapter);

		//各アプリアイコン取得して、リストに反映
		getApplicationIcons(downloadAppsAdapter);
		// Groups that were empty still have a null adapter here, which getApplicationIcons
		// ignores. setAdapter runs first, so icon callbacks refresh an adapter already attached to
		// the list.
		getApplicationIcons(unsupportDeviceAppsAdapter);
		getApplicationIcons(installedAppsAdapter);
		getApplicationIcons(exceptAuAppsAdapter);

	}


	/************************* アプリ情報取得系 *************************/
	/**
	 * アプリケーションインストール時にWi-Fi設定画面を表示するかどうかの判定を行う
	 *
	 * また、Wi-Fi設定案内の表示フラグが無効な場合は表示しない。
	 *
	 * @param anInfo アプリ情報
	 * @param anLimitDataSize Wi-Fi設定画面がでる容量しきい値
	 *
	 * @return true : 表示する、 false : 表示しない
	 */
	private boolean isShowWifiSetting(ApplicationInfo anInfo, long anLimitDataSize) {
		//アプリのデータサイズを取得する。
		long applicationSize = Long.parseLong(anInfo.getDataSize());

		//アプリのデータサイズがWi-Fi設定画面しきい値以上
		if(applicationSize >= anLimitDataSize){
			//Wi-Fi設定表示設定が有効な場合画面を表示する。
			if(mIsShowWifiPrompting){
				// Sizes equal to the threshold count too. Example: with a threshold of 10000000,
				// an app of 12000000 returns true only when mIsShowWifiPrompting is set. A
				// non-numeric app size makes Long.parseLong throw.
				return true;
			}
		}

		return false;
	}

	/**
	 * Wi-Fi設定画面の案内テキストのセットを行う。
	 *
	 */
	private void createWifiSettings(LinearLayout anWifiView) {

		//Wi-Fi案内のViewを表示
		anWifiView.setVisibility(View.VISIBLE);

		//文字色変更
		//メッセージ１
		TextView wifiSettingMessage1 = (TextView) anWifiView.findViewById(R.id.prompting_wifi_msg1);
		// Messages 1 and 2 are set to black in code. Message 3 keeps its layout colour and becomes
		// a link below.
		wifiSettingMessage1.setTextColor(Color.BLACK);
		//メッセージ２
		TextView wifiSettingMessage2 = (TextView) anWifiView.findViewById(R.id.prompting_wifi_msg2);
		wifiSettingMessage2.setTextColor(Color.BLACK);
		//メッセージ３
		TextView wifiSettingMessage3 = (TextView) anWifiView.findViewById(R.id.prompting_wifi_msg3);

		//リンク追加
		Pattern pattern = Pattern.compile((String) wifiSettingMessage3.getText());
		// The pattern is compiled from message 3's own text, read as a regex, so that text is what
		// gets linked. The transform filter ignores the match and returns the Wi-Fi URL from
		// DataManager, which is also passed as the scheme. The cast requires the text to be a
		// plain String.
		Linkify.addLinks(wifiSettingMessage3, pattern, DataManager.getInstance().getAuWifiUrl(), null, new Linkify.TransformFilter() {
			@Override
			public final String transformUrl(final Matcher match, String url) {
				return DataManager.getInstance().getAuWifiUrl();
			}
		});

		//Wi-Fi設定ボタン
		Button wifiSettingButton = (Button)anWifiView.findViewById(R.id.prompting_wifi_button);
		// The button gets the listener given to the constructor; a null listener leaves it with no
		// click handler.
		wifiSettingButton.setOnClickListener(mWifiButtonListener);
	}

	/**
	 * アプリアイコン取得
	 *
	 * @param anAdapter アイコンを取得するアプリのアダプタ
	 */
	private void getApplicationIcons(ListAdapter anAdapter) {

		// update passes null for empty groups, and returning here also skips startQueue.
		if(anAdapter == null){
			return;
		}

		// Every item must be a DownloadAppData, as each adapter update builds is. Items that
		// already hold an icon get no new task.
		for (int i = 0; i < anAdapter.getCount(); i++) {
			DownloadAppData downloadAppData = (DownloadAppData) anAdapter.getItem(i);

			//画像取得処理実行
			//既に取得済みの場合は何もしない
			if(downloadAppData.getIcon() == null){

				//画像取得URLが無い場合処理を行わない。
				if(TextUtils.isEmpty(downloadAppData.getImageUrl())){
					// Rows without an image URL get no task, and DownloadAppsListAdapter hides
					// their icon under the same empty-URL condition.
					continue;
				}

				//サイレントモードのロジックタスク生成
				LogicParameter param = new LogicParameter();
				// The task carries the URL under "url" and the row's own DownloadAppData, which
				// mIconCallback reads back to attach the drawable.
				param.put("url", downloadAppData.getImageUrl());
				//一括ダウンロードアプリ情報格納
				param.put(PARAM_APPLICATION_INFO, downloadAppData);
				//サイレントモード設定
				param.isSilentMode = true;

				//ロジックセット
				mLogicManager.setQueue(LogicType.GET_IMAGE, mIconCallback, param);
			}
		}

		//ロジック実行
		mLogicManager.startQueue();
	}


	/************************* パブリック関数 *************************/
	/**
	 * ダウンロードサポートアプリが存在するかどうかを判定する
	 *
	 * <p>ダウンロードサポートアプリが存在する場合は、trueを存在しない場合は、falseを返す
	 *
	 * @return true : 存在する、false: 存在しない
	 */
	public boolean existSupportApps(){
		// The result is meaningful only after update, since only update fills mSupportAppInfo.
		// Before that it returns false.
		if(mSupportAppInfo.size() > 0){
			return true;
		}

		return false;
	}

	/**
	 * ダウンロードサポートアプリの情報を取得する
	 *
	 * @return ダウンロードサポートアプリの情報
	 */
	public List<ApplicationInfo> getSupportAppInfoList() {
		// Returns the field itself, so callers share the same list that update appends to.
		return mSupportAppInfo;
	}

}
