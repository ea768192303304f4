/*
 * Extends the purchase confirmation with a free-text comment shown when several payment methods
 * are offered. Without a comment it defers entirely to the parent, scenario handling included.
 * With a comment it always builds the purchase layout, ignores the scenario code, and reveals the
 * in-layout OK and Cancel buttons and the comment area. It sets no builder buttons; OK reports
 * DIALOG_URGE_CONTINUE and Cancel reports DIALOG_URGE_CANCEL.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;
import com.lanretix.market.util.KStringUtil;

/**
 * アイテム購入・更新ダイアログ（確認画面：複数決済手段利用時）<br><br>
 *
 * 【params】<br>
 *  上記　DialogBuyItemConfirm も参照してください<br>
 *
 *  0:PARAM_COMMENT		複数決済のコメント<br>
 *
 */
public class DialogBuyItemConfirmMultiPay extends DialogBuyItemConfirm {

	/******************************************************************************
		ダイアログパラメータ用固定文字列<br>
		(親に加えてこのコメントをセットします)
	 *****************************************************************************/
	/** コメント */
	public static final String PARAM_COMMENT = "comment";

	/******************************************************************************
		メンバ変数
	 *****************************************************************************/
	private View layout = null;


	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder dlg) {
		String comment = (String) param.get(PARAM_COMMENT);

		if (TextUtils.isEmpty(comment)) {
			/* コメントがない場合は通常の購入確認ダイアログとする */
			super.showingDialog(activity, param, dlg);
			return;
		}

		String strAppName = (String) param.get(PARAM_APP_NAME);
		String strItemName = (String) param.get(PARAM_ITEM_NAME);
		String strItemFlag = (String) param.get(PARAM_ITEM_FLAG);
		String strPrice = (String) param.get(PARAM_PRICE);
		String strAmount = (String) param.get(PARAM_AMOUNT);

		// As in the parent, these keys must hold Integer values, or the unboxing throws.
		int number = (Integer) param.get(PARAM_NUMBER_OF_TIMES);
		int expire_spn = (Integer) param.get(PARAM_EXPIRE_DATE);

		String strPassDayComment = (String) param.get(PARAM_PASSDAY_COMMENT);

		// アイテム種別（既定値は消耗品）
		int itemFlag = KStringUtil.parseInt(strItemFlag, 1);


		// 確認ダイアログのカスタマイズ
		LayoutInflater inflater = activity.getLayoutInflater();
		// This assigns this class's own layout field, not the parent's private one, which stays
		// null on this path. That is why setPassdayComment is overridden to read this field.
		layout = inflater.inflate(R.layout.dlg_buy_item_confirm, null);
		dlg.setView(layout);
		dlg.setTitle(R.string.dig_title_buy_item_confirm);

		// 確認メッセージ
		TextView confirmText = (TextView) layout.findViewById(R.id.confirmText);
		confirmText.setText(getBuyItemMessage(itemFlag, strAppName, strItemName, number, expire_spn, strPrice, strAmount));
		// お得有効期限変動
		setPassdayComment(strPassDayComment);

		// ボタンの設定
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// One listener serves both in-layout buttons, so it tells them apart by view id
				// and ignores any other view.
				switch (v.getId()) {
				case R.id.btCancel:
					dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
					break;
				case R.id.btOK:
					dialogEvent(DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
					break;
				default:
					break;
				}
			}
		};

		/* コメントがあるのでアクションボタンを表示する */
		View buttonPanel = layout.findViewById(R.id.buttonPanel);
		// These in-layout buttons are the only buttons on this path, since no builder button is
		// set.
		buttonPanel.setVisibility(View.VISIBLE);
		Button btOk = (Button) layout.findViewById(R.id.btOK);
		Button btCancel = (Button) layout.findViewById(R.id.btCancel);
		btOk.setOnClickListener(clickListener);

		btCancel.setOnClickListener(clickListener);

		/* コメントを表示する */
		TextView comentView = (TextView)layout.findViewById(R.id.comment);
		View commentLayout = layout.findViewById(R.id.comment_layout);
		commentLayout.setVisibility(View.VISIBLE);
		comentView.setText(comment);
	}

	@Override
	protected void setPassdayComment(String strPassDayComment) {
		// Uses the same conditions as the parent: a non-empty comment, an inflated layout, and
		// bu_flag not "1". It shows the multi-payment container and its text view instead of the
		// single passdayComment view.
		SaveData data = SaveData.getInstance();
		data.load(activity);
		boolean bIsWarai = "1".equals(data.bu_flag);

		if (!TextUtils.isEmpty(strPassDayComment)) {
			if (layout != null && !bIsWarai) {
				/* 有効期限変動のコメントは bu_flag が "1" 以外の場合に表示させる */
				layout.findViewById(R.id.passdaycomment_multi_layout).setVisibility(View.VISIBLE);
				TextView passdayComment = (TextView) layout.findViewById(R.id.passdayCommentMulti);
				passdayComment.setText(strPassDayComment);
			}
		}
	}
}
