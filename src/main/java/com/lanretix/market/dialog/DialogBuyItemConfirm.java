/*
 * Builds the confirmation shown before buying or renewing an in-app item. showingDialog reads
 * names, price, unit, counts and the scenario code from the parameter map. ISSUE inflates a custom
 * layout whose text comes from getBuyItemMessage and may show a validity comment, while UPDATE
 * uses a plain message. Both share a listener that turns the positive button into
 * DIALOG_URGE_CONTINUE and the negative button into DIALOG_URGE_CANCEL. The layout field links
 * showingDialog to setPassdayComment and is set only on the ISSUE path.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;
import com.lanretix.market.util.KStringUtil;

/**
 * アイテム購入・更新ダイアログ<br>
 * （確認画面）<br>
 *
 * 【params】<br>
 *  0:PARAM_APP_NAME
 *  1:PARAM_ITEM_NAME
 *  2:PARAM_PRICE
 *  3:PARAM_NUMBER_OF_TIMES
 *
 */
public class DialogBuyItemConfirm extends DialogBase {

	/******************************************************************************
		プリセットのシナリオコード
	 *****************************************************************************/
	/** アイテム購入 */
	public static final int ISSUE = 1;
	/** アイテム更新 */
	public static final int UPDATE = 9;
	/******************************************************************************
		ダイアログパラメータ用固定文字列
	 *****************************************************************************/
	/** アプリ名称 */
	public static final String PARAM_APP_NAME = "appname";
	/** アイテム名称 */
	public static final String PARAM_ITEM_NAME = "itemname";
	/** アイテム種別 */
	public static final String PARAM_ITEM_FLAG = "itemflag";
	/** アイテムの個数 */
	public static final String PARAM_NUMBER_OF_TIMES = "number";
	/** 個数の表記文字列 */
	public static final String PARAM_AMOUNT = "amount";
	/** 購入料金 */
	public static final String PARAM_PRICE = "price";
	/** 有効期限 　アイテムがサブスクリプションである場合に必要になる*/
	public static final String PARAM_EXPIRE_DATE = "expire_date";
	/** 該当有効期限日数のコメント */
	public static final String PARAM_PASSDAY_COMMENT = "passday_comment";
	/** シナリオタイプ */
	public static final String PARAM_TYPE = "type";
	/******************************************************************************
		メンバ変数
	 *****************************************************************************/
	private View layout = null;

	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder dlg) {
		String strAppName = (String) param.get(PARAM_APP_NAME);
		String strItemName = (String) param.get(PARAM_ITEM_NAME);
		String strItemFlag = (String) param.get(PARAM_ITEM_FLAG);
		String strPrice = (String) param.get(PARAM_PRICE);
		String strAmount = (String) param.get(PARAM_AMOUNT);
		String comment = (String) param.get(PARAM_PASSDAY_COMMENT);

		// These three values are unboxed from Integer, so the number, expiry and type keys must be
		// present as Integer objects. A missing one throws NullPointerException here.
		int number = (Integer) param.get(PARAM_NUMBER_OF_TIMES);
		int expire_spn = (Integer) param.get(PARAM_EXPIRE_DATE);

		int scenario_type = (Integer) param.get(PARAM_TYPE);
		// アイテム種別（既定値は消耗品）
		int itemFlag = KStringUtil.parseInt(strItemFlag, 1);


		// Any scenario code other than ISSUE or UPDATE gets no title, message or positive button,
		// only the Cancel button added below.
		switch (scenario_type) {
		case ISSUE:
			// 確認ダイアログのカスタマイズ
			LayoutInflater inflater = activity.getLayoutInflater();
			layout = inflater.inflate(R.layout.dlg_buy_item_confirm, null);
			dlg.setView(layout);
			dlg.setTitle(R.string.dig_title_buy_item_confirm);
			// 確認メッセージ
			TextView confirmText = (TextView) layout.findViewById(R.id.confirmText);
			// Inside getBuyItemMessage, resources come from the activity field set by initialize,
			// not from this method's parameter.
			confirmText.setText(getBuyItemMessage(itemFlag, strAppName, strItemName, number, expire_spn, strPrice, strAmount));
			// お得有効期限変動
			setPassdayComment(comment);

			// ボタンの設定
			dlg.setPositiveButton(R.string.dig_btn_buy_item_confirm, mClickListener);
			break;
		case UPDATE:
			dlg.setTitle(R.string.dig_title_update_item_confirm);
			String message = activity.getResources().getString(R.string.dig_message_update_item_confirm, strAppName, strItemName);
			// Only consumable items (flag 1) get the count line appended. For example, renewing 3
			// items adds the count text formatted with 3, while other flags show only the app and
			// item names.
			if (itemFlag == 1) {
				message += activity.getResources().getString(R.string.dig_message_update_item_count, number);
			}
			dlg.setMessage(message);
			dlg.setPositiveButton(R.string.dig_btn_update_item_confirm, mClickListener);
		}
		// Added for every scenario code, including codes that got no positive button.
		dlg.setNegativeButton(R.string.dig_btn_cancel, mClickListener);
	}

	/***********************************************************
	 * ダイアログ生成
	 **********************************************************/

	/**
	 * 表示メッセージを生成する
	 *
	 * @param itemFlag  アイテムのタイプ
	 * @param install_name アプリ名
	 * @param strItemName  アイテム名
	 * @param number  購入個数
	 * @param expire_date  購入日数
	 * @param strPrice 料金
	 * @param strAmount 単位
	 */
	protected String getBuyItemMessage(int itemFlag, String install_name, String strItemName,
			int number, int expire_date, String strPrice, String strAmount) {
		String message = "";
		Resources res = activity.getResources();
		// Flag 1 formats with the count, flag 2 with neither count nor days, and flag 3 with the
		// number of days. Any other flag leaves the message empty. For flag 2 with price "500" and
		// unit u, only the app name, item name, "500" and u fill the template.
		switch (itemFlag)
		{
		case 1:
			// 消耗品
			message = res.getString(R.string.dig_message_buy_item_confirm_ins, install_name,
					strItemName, number, strPrice, strAmount);
			break;
		case 2:
			// 永久
			message = res.getString(R.string.dig_message_buy_item_confirm_perm, install_name,
					strItemName, strPrice, strAmount);
			break;
		case 3:
			// サブスクリプション
			message = res.getString(R.string.dig_message_buy_item_confirm_sub, install_name,
					strItemName, expire_date, strPrice, strAmount);
			break;
		}
		return message;
	}

	/**
	 * ボタンリスナー
	 */
	private DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {
		// Created in the field initializer, so it exists before showingDialog passes it to the
		// builder. The default branch ignores any button other than positive and negative.
		public void onClick(DialogInterface dlg, int btnId) {
			switch (btnId)
			{
			case DialogInterface.BUTTON_POSITIVE:
				dialogEvent(DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * お得プログラムの有効期限変動を表示する。<br>
	 * コメントが空の場合、または bu_flag が "1" の場合はなにもしない。
	 *
	 * @param strPassDayComment 該当有効期限日数のコメント
	 */
	protected void setPassdayComment(String strPassDayComment) {
		// Loads saved data on every call in order to read bu_flag. The comment is shown only when
		// it is non-empty, the ISSUE layout was inflated, and bu_flag is not "1".
		SaveData data = SaveData.getInstance();
		data.load(activity);
		boolean bIsWarai = "1".equals(data.bu_flag);

		if (!TextUtils.isEmpty(strPassDayComment)) {
			if (layout != null && !bIsWarai) {
				TextView passdayComment = (TextView) layout
						.findViewById(R.id.passdayComment);
				passdayComment.setVisibility(View.VISIBLE);
				passdayComment.setText(strPassDayComment);
			}
		}
	}

	/***********************************************************
	 * パラメータクラス
	 **********************************************************/

	/***
	 * このダイアログ用パラメータクラス<br>
	 *
	 */
	public static class DialogParameterForBuyItem
			extends DialogParameter {

		/**
		 *  アプリ名
		 * @param appName
		 */
		public void setAppName(String appName) {
			// Sets only the five keys below. PARAM_TYPE, PARAM_ITEM_FLAG, PARAM_AMOUNT and
			// PARAM_PASSDAY_COMMENT must be put directly, and PARAM_TYPE must hold an Integer for
			// showingDialog to unbox.
			put(PARAM_APP_NAME, appName);
		}
		/**
		 * アイテム名
		 * @param itemName
		 */
		public void setItemName(String itemName) {
			put(PARAM_ITEM_NAME, itemName);
		}
		/**
		 * 金額文字列
		 * @param price
		 */
		public void setPrice(String price) {
			put(PARAM_PRICE, price);
		}
		/**
		 * 購入数
		 * @param num
		 */
		public void setNumberOfTimes(int num) {
			// Stored as an Integer through autoboxing, matching the unboxing cast in
			// showingDialog.
			put(PARAM_NUMBER_OF_TIMES, num);
		}
		/**
		 * 有効期限(日)
		 * @param date
		 */
		public void setExpireDate(int date) {
			put(PARAM_EXPIRE_DATE, date);
		}
	}
}
