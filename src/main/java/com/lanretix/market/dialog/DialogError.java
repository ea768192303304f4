/*
 * Shows an error dialog whose title, message and buttons are chosen from the Throwable passed
 * under KEY_EXCEPTION, then turns the button press into a dialog callback event. showingDialog
 * keeps the activity, parameter and Throwable on the instance so onClick can branch on the same
 * type later. ContinuableException gives a Yes/No retry prompt. TelegramException is mapped by
 * message presence and server result code. CriticalException gives a Return-only error. Memory,
 * inflate and illegal-state failures share the out-of-memory text. Any other case uses strings
 * from the parameter, or a generic error.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.InflateException;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.ContinuableException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XResult;

/**
 * エラーダイアログ
 * 
 *
 */
public class DialogError extends DialogBase 
		implements DialogInterface.OnClickListener {

	/** ログタグ */
	private static final String TAG = "DialogError";

	/** Dialogパラメータ */
	private DialogParameter param;

	/** 例外のオブジェクト */
	private Throwable th;

	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {
		
		KLog.i(TAG, "DialogError#showingDialog開始");
		
		this.activity = activity;
		this.param = param;
		
		// A null param leaves th as it was. When th is null no instanceof test matches, and the
		// final branch shows the generic error.
		if (param != null) {
			th = (Throwable) param.get("KEY_EXCEPTION");
		}

		// These defaults are used only by the TelegramException branch, whose cases may switch the
		// positive label to OK and add a Cancel button.
		int positiveStringId = R.string.dig_btn_yes;
		int negativeStringId = R.string.dig_btn_no;
		boolean hasNegativeButton = false;

		if (th instanceof ContinuableException) {
			// Continuable Exception
			ContinuableException cex = (ContinuableException)th;
			
			// Message order is a non-empty string first, then a positive resource id, then the
			// generic network warning. messageStr must be non-null because length() is called on
			// it.
			if(cex.messageStr.length() > 0){
				ad.setMessage(cex.messageStr);
			} else if(cex.messageId > 0){
				ad.setMessage(cex.messageId);
			} else {
				ad.setMessage(R.string.dig_message_warn_network);
			}
			
			ad.setTitle(activity.getString(R.string.dig_title_connect));
			ad.setPositiveButton(activity.getString(R.string.dig_btn_yes), this);
			ad.setNegativeButton(activity.getString(R.string.dig_btn_no), this);
			// Marks the dialog as retryable. onClick makes the same split by type, sending RETRY
			// for Yes and CANCEL for anything else.
			continuable = true;
		} else if (th instanceof TelegramException) {
			// Telegram Exception
			
			TelegramException tex = (TelegramException)th;
			
			// With a server-supplied message, this branch picks only the title and whether the
			// result code is appended. The label stays Yes unless a case sets OK, and no negative
			// button is added.
			if(tex.messageStr.length() > 0){
				// メッセージにサーバーのエラーコードを付けるかどうか
				boolean showResultCode = false;
				switch (tex.serverResultCode) {
				case XResult.RESULT_CODE_IP_ERROR:
					// IPが不正の場合
					ad.setTitle(activity.getString(R.string.dig_title_ip_error));
					positiveStringId = R.string.dig_btn_ok;
					break;
				case XResult.RESULT_CODE_MAPLE_RULE_ERROR:
				case XResult.RESULT_CODE_MAPLE_AUTHORTY_ERROR:
				case XResult.RESULT_CODE_MAPLE_PAY_ERROR:
				case XResult.RESULT_CODE_MAPLE_AUTHY_ERROR:
				case XResult.RESULT_CODE_MAPLE_SECURITY_ERROR:
				case XResult.RESULT_CODE_MAPLE_COMMON_ERROR:
					// パスワード再入力の場合
					KLog.d(TAG, "#showingDialog U0404タイトル："
							+ activity.getString(R.string.dig_title_reenter_pw));
					ad.setTitle(activity.getString(R.string.dig_title_reenter_pw));
					positiveStringId = R.string.dig_btn_ok;
					showResultCode = true;
					break;
				case XResult.RESULT_CODE_VERSIONUP_ERROR:
					// バージョンアップ対象アプリが無い場合
					ad.setTitle(activity.getString(R.string.dig_title_versionup_app_nothing_error));
					break;
				default:
					// その他のエラー
					ad.setTitle(activity.getString(R.string.dig_title_server));
					break;
				}

				if (showResultCode)
				{
					KLog.d(TAG, "#showingDialog U0404メッセージ:"
							+ tex.messageStr
							+ activity.getString(R.string.server_error_code, tex.serverResultCode));
					// For the password re-entry codes, the server text is followed by the
					// server_error_code string formatted with the numeric result code.
					ad.setMessage(tex.messageStr
							+ activity.getString(R.string.server_error_code, tex.serverResultCode));
				} else {
					ad.setMessage(tex.messageStr);
				}

			} else if (tex.messageId > 0) {
				// A resource-id message gets the generic server title and keeps the default Yes
				// button.
				ad.setTitle(activity.getString(R.string.dig_title_server));
				ad.setMessage(tex.messageId);
			} else {
				// With no message at all, the result code picks the title, buttons and sometimes
				// the message. The other codes get their message after this switch.
				switch(tex.serverResultCode){
				case XResult.RESULT_CODE_COCOA_CANNOT_AUTH_ERROR: {
					ad.setTitle(activity.getString(R.string.dig_title_server));
					positiveStringId = R.string.dig_btn_ok;
					break;
				}
				case XResult.RESULT_CODE_HONEY_SEC_PW_ERROR: {
					// タイトルは設定せず、メッセージは後で設定する
					break;
				}
				case XResult.RESULT_CODE_PASSWORD_FORMAT_ERROR: {
					// パスワード形式エラー
					ad.setTitle(activity.getString(R.string.dig_title_password_error));
					ad.setMessage(activity.getString(R.string.dig_message_err_password_format));
					positiveStringId = R.string.dig_btn_ok;
					hasNegativeButton = true;
					negativeStringId = R.string.dig_btn_cancel;
					break;
				}
				case XResult.RESULT_CODE_PASSWORD_FORCE_CHANGE_ERROR: {
					// パスワード強制変更
					ad.setTitle(activity.getString(R.string.dig_title_password_error));
					ad.setMessage(activity.getString(R.string.dig_message_err_password_force_change));
					positiveStringId = R.string.dig_btn_ok;
					hasNegativeButton = true;
					negativeStringId = R.string.dig_btn_cancel;
					break;
				}
				case XResult.RESULT_CODE_ACCOUNT_UNMATCH_ERROR: {
					// アカウント不一致
					ad.setTitle(activity.getString(R.string.dlg_title_account_unmatch_err));
					ad.setMessage(activity.getString(R.string.dlg_message_account_unmatch_err));
					positiveStringId = R.string.dig_btn_ok;
					break;
				}
				case XResult.RESULT_CODE_SUBSCRIBE_ERROR: {
					// 定期購読エラー
					ad.setTitle(activity.getString(R.string.dlg_title_subscribe_error));
					ad.setMessage(activity.getString(R.string.dlg_message_subscribe_error));
					positiveStringId = R.string.dig_btn_ok;
					break;
				}
				case XResult.RESULT_CODE_UNSUBSCRIBE_ERROR: {
					// 定期購読解除エラー
					ad.setTitle(activity.getString(R.string.dlg_title_unsubscribe_error));
					ad.setMessage(activity.getString(R.string.dlg_message_unsubscribe_error));
					positiveStringId = R.string.dig_btn_ok;
					break;
				}
				case XResult.RESULT_CODE_SERVER_MAINTENANCE: {
					// サーバーメンテナンス
					KLog.d(TAG, "#showingDialog タイトル："
							+ activity.getString(R.string.dlg_title_server_maintenance));
					ad.setTitle(activity.getString(R.string.dlg_title_server_maintenance));
					positiveStringId = R.string.dig_btn_ok;
					break;
				}
				default: {
					// サーバー混雑
					KLog.d(TAG, "#showingDialog タイトル："
							+ activity.getString(R.string.dig_title_crowded));
					ad.setTitle(activity.getString(R.string.dig_title_crowded));
					break;
				}
				}
				
				// Tracks whether a message is already set. HONEY_SEC_PW gets its resource message
				// just below, and the five codes in the next switch set theirs above. Any other
				// code gets the crowded message formatted with the code, plus OK. For example, an
				// unknown code takes the crowded title from the default case, then here gets that
				// message and has its label changed from Yes to OK.
				boolean hasMessage = false;
				
				if(tex.serverResultCode == XResult.RESULT_CODE_HONEY_SEC_PW_ERROR){
					ad.setMessage(R.string.dlg_sec_pw_err_message);
					hasMessage = true;
				}
				
				switch(tex.serverResultCode){
					case XResult.RESULT_CODE_PASSWORD_FORMAT_ERROR:
					case XResult.RESULT_CODE_PASSWORD_FORCE_CHANGE_ERROR:
					case XResult.RESULT_CODE_ACCOUNT_UNMATCH_ERROR:
					case XResult.RESULT_CODE_SUBSCRIBE_ERROR:
					case XResult.RESULT_CODE_UNSUBSCRIBE_ERROR:
						hasMessage = true;
						break;
				}
				
				if(!hasMessage){
					KLog.d(TAG, "#showingDialog メッセージ："+ activity.getString(R.string.dig_message_err_crowded, tex.serverResultCode));
					
					ad.setMessage(
						activity.getString(
							R.string.dig_message_err_crowded,
							tex.serverResultCode));
					positiveStringId = R.string.dig_btn_ok;
				}
			}
			
			// Applies the label chosen above. The negative button exists only for the two password
			// codes, where it is labelled Cancel.
			ad.setPositiveButton(activity.getString(positiveStringId), this);
			
			if(hasNegativeButton){
				ad.setNegativeButton(activity.getString(negativeStringId), this);
			}
		} else if (th instanceof CriticalException) {
			// Critical Exception
			
			// Dialog Construct
			CriticalException cex = (CriticalException)th;
			
			// Same message order as the continuable case, but the fallback is the generic error
			// text.
			if(cex.messageStr.length() > 0){
				ad.setMessage(cex.messageStr);
			} else if(cex.messageId > 0) {
				ad.setMessage(cex.messageId);
			} else {
				// The error id is shown only in debuggable builds and only when one is set.
				if (KStaticInfo.isDebuggable() && (((CriticalException) th).getErrorId() != null)) {
					ad.setMessage(activity.getString(R.string.dig_message_err_other_with_id, ((CriticalException) th).getErrorId()));
				} else {
					ad.setMessage(activity.getString(R.string.dig_message_err_other));
				}
			}
			
			ad.setTitle(activity.getString(R.string.dig_title_err));
			ad.setPositiveButton(activity.getString(R.string.dig_btn_return), this);
			
		} else if (th instanceof OutOfMemoryError) {
			// メモリエラー発生
			ad.setTitle(activity.getString(R.string.dig_title_out_of_memory));
			ad.setMessage(activity.getString(R.string.dig_message_out_of_memory));
			ad.setPositiveButton(activity.getString(R.string.dig_btn_return), this);
		} else if (th instanceof InflateException) {
			ad.setTitle(activity.getString(R.string.dig_title_out_of_memory));
			ad.setMessage(activity.getString(R.string.dig_message_out_of_memory));
			ad.setPositiveButton(activity.getString(R.string.dig_btn_return), this);
		} else if (th instanceof IllegalStateException) {
			// IllegalStateException shares the out-of-memory text, but onClick has no POP case for
			// it, so pressing Return reports DIALOG_URGE_ERROR.
			ad.setTitle(activity.getString(R.string.dig_title_out_of_memory));
			ad.setMessage(activity.getString(R.string.dig_message_out_of_memory));
			ad.setPositiveButton(activity.getString(R.string.dig_btn_return), this);
		} else {
			
			// All three strings must be non-empty to be used. If any one is null or empty, the
			// generic title, message and Return button replace all three.
			String title	= (param != null) ? (String)param.get("KEY_DIALOG_TITLE") : null;
			String message	= (param != null) ? (String)param.get("KEY_DIALOG_MESSAGE") : null;
			String button	= (param != null) ? (String)param.get("KEY_DIALOG_POSITIVE_BUTTON") : null;
			
			if(TextUtils.isEmpty(title) || TextUtils.isEmpty(message) || TextUtils.isEmpty(button)){
				// タイトル|メッセージ|ボタン に一つでも必須値がない場合、共通エラーを表示する
				ad.setTitle(activity.getString(R.string.dig_title_err));
				ad.setMessage(activity.getString(R.string.dig_message_err_other));
				ad.setPositiveButton(activity.getString(R.string.dig_btn_return), this);
			} else {
				ad.setTitle(title);
				ad.setMessage(message);
				ad.setPositiveButton(button, this);
			}
		}
		
		KLog.i("DialogError", "DialogError#showingDialog終了");
    }

    public void onClick(DialogInterface dialogInf, int which) {
    	
    	// Dismissed first for every button, before any event is sent.
    	dialogInf.dismiss();
    	
    	if (th instanceof ContinuableException) {
    		// Continuable Exception
    		if (DialogInterface.BUTTON_POSITIVE == which) {
    			// はい
    			dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_RETRY, param);
    		} else {
      			// いいえ
    			dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, param);
    		}
    	} else if (th instanceof OutOfMemoryError) {
    		// メモリエラー発生
    		dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_POP, param);
    	} else if (th instanceof InflateException) {
    		// Out-of-memory and inflate failures report POP; every other type,
    		// ContinuableException aside, falls to the ERROR event below.
    		dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_POP, param);
    	} else {
			if (th instanceof TelegramException) {
				TelegramException tex = (TelegramException)th;

				// Two result codes are copied into param under RESULT_CODE before the ERROR event.
				// This writes into the caller's parameter object, so param must be non-null here.
				switch (tex.serverResultCode) {
				case XResult.RESULT_CODE_NOT_FIND_APPLICATION:
					param.put("RESULT_CODE", tex.serverResultCode);
					break;
				case XResult.RESULT_CODE_SIM_NOT_INSERT:
					param.put("RESULT_CODE", tex.serverResultCode);
					break;
				case XResult.RESULT_CODE_PASSWORD_FORMAT_ERROR:
				case XResult.RESULT_CODE_PASSWORD_FORCE_CHANGE_ERROR:
					// Only OK on the two password dialogs opens the DataManager password URL in a
					// browser; Cancel goes straight to the ERROR event.
					if (DialogInterface.BUTTON_POSITIVE == which) {
						// パスワード設定画面をブラウザで開く
						Uri uri	= Uri.parse(DataManager.getInstance().getPasswordUrl());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					}
					break;
				}
			}

    		// CriticalException, IllegalStateException, TelegramException and the generic case all
    		// end here with DIALOG_URGE_ERROR and the same param.
    		dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_ERROR, param);
    	}
    }
}
