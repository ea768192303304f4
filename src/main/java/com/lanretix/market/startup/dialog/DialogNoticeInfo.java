/*
 * Dialog subclass that shows NOTICE_INFO with the given notice list under KEY_NOTICE_IFNO. Only
 * DIALOG_URGE_NOTICE_OK yields RESULT_OK; any other close reason yields RESULT_CANCEL.
 */
package com.lanretix.market.startup.dialog;

import android.app.Activity;

import com.lanretix.market.data.NoticeInfo;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogType;

import java.util.List;

public class DialogNoticeInfo extends Dialog {
	
	public final static int RESULT_OK = 0;
	public final static int RESULT_CANCEL = 1;
	
	public DialogNoticeInfo(Activity activity,List<NoticeInfo> summaryList){
		super(activity);
		
		// A null list is not stored, because putParam removes the key instead.
		putParam("KEY_NOTICE_IFNO", summaryList);
	}

	@Override
	protected DialogType getType() {
		return DialogType.NOTICE_INFO;
	}

	@Override
	protected int getResultCode(DialogCallback.DIALOG_URGE urge) {
		if(urge == DialogCallback.DIALOG_URGE.DIALOG_URGE_NOTICE_OK){
			return RESULT_OK;
		}else{
			return RESULT_CANCEL;
		}
	}
}
