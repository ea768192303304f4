/*
 * Builds the confirmation dialog for a bulk download, listing the chosen apps through a
 * DownloadAppsListManager that fills the builder. The caller supplies the app list, the Wi-Fi
 * prompt flag and a LogicManager in a DialogParameter under the KEY_ constants. On OK, if
 * supported apps exist, their list goes back with DIALOG_URGE_CONTINUE; otherwise, and on any
 * other button, DIALOG_URGE_CANCEL is sent. A Wi-Fi button handled by wifiBtnListener reports
 * DIALOG_URGE_WIFI. Display timing goes both to the startup timing log and to a timing logger that
 * lives only while showingDialog runs.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TimingLogger;
import android.view.View;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.ui.DownloadAppsListManager;
import com.lanretix.market.util.KLog;

import java.util.List;

/**
 * 一括ダウンロード時にアプリの名称一覧を確認するダイアログです.<br>
 */
public class DialogDownloadApps extends DialogBase implements DialogInterface.OnClickListener {

	/**
	 * Parameter keys shared with the caller. KEY_SUPPORT_APP_INFOS carries the supported list back
	 * out in onClick.
	 */
	public static final String KEY_APP_INFOS = "KEY_APP_INFOS";
	public static final String KEY_SUPPORT_APP_INFOS = "KEY_SUPPORT_APP_INFOS";
	public static final String KEY_IS_SHOW_WIFI_PROMPTING = "KEY_IS_SHOW_WIFI_PROMPTING";
	public static final String KEY_LOGIC_MANAGER = "KEY_LOGIC_MANAGER";
	public static final String KEY_DIALOG_LISTNER = "KEY_DIALOG_LISTNER";

	/**
	 * Created in showingDialog and used again in onClick, so onClick depends on showingDialog
	 * having run first.
	 */
	private DownloadAppsListManager mDlAppsViewManager = null;

	/**
	 * Non-null only during showingDialog. It is cleared at the end, so later calls to
	 * putStartupTimingLog write only the startup log.
	 */
	private TimingLogger mTimingLogger = null;

	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {

		mTimingLogger = KLog.startSimpleSubstanceTimingLogger("一括ダウンロード確認画面表示");

		ad.setTitle(activity.getString(R.string.download_apps_title));

		@SuppressWarnings("unchecked")
		List<ApplicationInfo> appInfos = (List<ApplicationInfo>) param.get(KEY_APP_INFOS);

		// Unboxed directly, so the parameter must contain KEY_IS_SHOW_WIFI_PROMPTING. A missing
		// key throws NullPointerException here.
		boolean isShowWifiPrompting = (Boolean) param.get(KEY_IS_SHOW_WIFI_PROMPTING);
		LogicManager logicManager = (LogicManager) param.get(KEY_LOGIC_MANAGER);
		mDlAppsViewManager = new DownloadAppsListManager(activity, ad, logicManager, appInfos,
				isShowWifiPrompting, wifiBtnListener);

		mDlAppsViewManager.update();

		ad.setPositiveButton(activity.getString(R.string.dig_btn_ok), this);

		//サポートするアプリが存在しない場合はキャンセルボタンを表示しない
		if (mDlAppsViewManager.existSupportApps()) {
			ad.setNegativeButton(activity.getString(R.string.dig_btn_cancel), this);
		}

		putStartupTimingLog("ダイアログ表示");
		KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
		mTimingLogger = null;
	}

	public void onClick(DialogInterface dlgInterface, int which) {
		switch(which){
			case DialogInterface.BUTTON_POSITIVE:
				// The supported list is read from the manager at click time and sent in a new
				// parameter object, not in the one that was passed in.
				if (mDlAppsViewManager.existSupportApps()) {
					DialogParameterForDownloadApps params = new DialogParameterForDownloadApps();
					params.setSupportAppInfo(mDlAppsViewManager.getSupportAppInfoList());
					dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, params);
				} else {
					dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
				}
				break;
			default:
				dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
				break;
		}
	}

	private View.OnClickListener wifiBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_WIFI, null);
		}
	};

	/**
	 * Typed setters for the keys above. A null list or manager removes the key, so a later get
	 * returns null rather than an earlier value.
	 */
	public static class DialogParameterForDownloadApps extends DialogParameter {
		public void setAppInfos(List<ApplicationInfo> appInfos) {
			if (appInfos == null) {
				remove(KEY_APP_INFOS);
			} else {
				put(KEY_APP_INFOS, appInfos);
			}
		}

		public void setSupportAppInfo(List<ApplicationInfo> supportAppInfoList) {
			if (supportAppInfoList == null) {
				remove(KEY_SUPPORT_APP_INFOS);
			} else {
				put(KEY_SUPPORT_APP_INFOS, supportAppInfoList);
			}
		}

		/**
		 * Always stores a Boolean, which satisfies the unboxing in showingDialog.
		 */
		public void isShowWifiPrompting(boolean isShowWifiPrompting) {
			put(KEY_IS_SHOW_WIFI_PROMPTING, isShowWifiPrompting);
		}

		public void setLogicManager(LogicManager logicManager) {
			if (logicManager == null) {
				remove(KEY_LOGIC_MANAGER);
			} else {
				put(KEY_LOGIC_MANAGER, logicManager);
			}
		}
	}

	/**
	 * ログ出力（起動タイミングログと計測ログの両方に出力するメソッド）
	 * @param _message ログ内容
	 */
	private void putStartupTimingLog(String _message){
		KLog.putStartupTimingLog(_message);
		if (null != mTimingLogger) {
			KLog.putSimpleSubstanceTimingLogger(mTimingLogger, _message);
		}
	}

}
