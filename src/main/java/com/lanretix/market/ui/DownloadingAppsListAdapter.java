/*
 * Shows the apps of a bulk download as rows with a name and a status icon. The caller reports each
 * app's stage through setInstallProgress, which records it in an int array indexed like the
 * adapter's items and redraws the list, and getView maps the stored stage to an icon.
 * setInstallProgress finds the slot with getPosition, so the app must be in the adapter, since a
 * missing one gives -1, outside the array. Duplicates resolve to the first match. Example: FINISH
 * for the third app sets slot 2 to 2, and its row shows the check icon.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;

import java.util.List;

/**
 * ダウンロード中画面リストアイテムアダプタクラス
 *
 *
 */
public class DownloadingAppsListAdapter extends ArrayAdapter<ApplicationInfo>{

	/************************* 初期値 *************************/
	/** インストールステータス:待機 */
	public static final int INSTALL_STATUS_WAIT = 0;

	/** インストールステータス:インストール */
	public static final int INSTALL_STATUS_DOWNLOAD_AND_INSTALL = 1;

	/** インストールステータス:完了 */
	public static final int INSTALL_STATUS_FINISH = 2;

	/** インストールステータス:キャンセル */
	public static final int INSTALL_STATUS_CANCEL = 3;


	/************************* メンバ変数 *************************/
	/** インフレータ */
	private LayoutInflater mInflater = null;

	/** インストール進捗状態リスト */
	private int[] mInstallProgress = null;

	/************************* 初期化系 *************************/
	/**
	 * コンストラクタ
	 *
	 * @param anContext コンテキスト
	 * @param anAppList アプリケーション情報
	 */
	public DownloadingAppsListAdapter(Context anContext, List<ApplicationInfo> anAppList) {
		// The progress array is sized from the item count right after super stores the list, and
		// Java zero-fills it, so every app starts as INSTALL_STATUS_WAIT. The item list must not
		// grow later, since the array has no slot for new positions.
		super(anContext, R.layout.downloading_app_item, anAppList);

		//アイテム数でインストール進捗状態リストを生成
		mInstallProgress = new int[this.getCount()];

		mInflater = (LayoutInflater)anContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * アイテムView取得
	 *
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.downloading_app_item, null);
		}

		ApplicationInfo info = getItem(position);

		if (null != info) {
			//アプリアイコン
			ImageView apps_icon = (ImageView) convertView.findViewById(R.id.downloading_app_progress_item_icon);
			//アプリ名
			TextView apps_item_appname = (TextView) convertView.findViewById(R.id.downloading_app_item_appname);

			// WAIT hides the icon with INVISIBLE so the name keeps its place. A stored value other
			// than the four constants leaves the recycled icon as it was.
			if(INSTALL_STATUS_WAIT == mInstallProgress[position]){
				//インストールアイコン非表示
				apps_icon.setVisibility(View.INVISIBLE);
			}
			else if(INSTALL_STATUS_DOWNLOAD_AND_INSTALL == mInstallProgress[position]){
				//ダウンロード中アイコンセット
				apps_icon.setImageResource(R.drawable.dlapp_icon_downloading);
				//インストール中アイコン表示
				apps_icon.setVisibility(View.VISIBLE);
			}
			else if(INSTALL_STATUS_FINISH == mInstallProgress[position]){
				//ダウンロード完了アイコンセット
				apps_icon.setImageResource(R.drawable.dlapp_icon_check);
				//ダウンロード完了アイコン表示
				apps_icon.setVisibility(View.VISIBLE);
			}
			else if(INSTALL_STATUS_CANCEL == mInstallProgress[position]){
				//インストールキャンセルアイコンセット
				apps_icon.setImageResource(R.drawable.dlapp_icon_cancel);
				//インストールキャンセルアイコン表示
				apps_icon.setVisibility(View.VISIBLE);
			}

			//アプリ名適用
			apps_item_appname.setText(info.getApplicationName());
		}

		return convertView;
	}


	/*********************** パブリック関数 **********************/
	/**
	 * インストール状態セット
	 *
	 * @param anProgress インストール状態
	 * @param anAppInfo アプリケーション情報
	 */
	public void setInstallProgress(int anProgress, ApplicationInfo anAppInfo) {

		//アイテムが持つ位置情報を取得
		int itemPosition = this.getPosition(anAppInfo);

		//進捗状態セット
		mInstallProgress[itemPosition] = anProgress;

		//アダプタ再描画イベント
		this.notifyDataSetChanged();
	}

	/**
	 * リストアイテムの選択可否設定
	 */
	@Override
	public boolean isEnabled(int position) {
		// Every row is non-clickable and unselectable, so the list serves only as a status
		// display.
		return false;
	}
}
