/*
 * Base for startup dialogs: the constructor points the shared DialogManager at the activity and
 * initializes it, and subclasses supply a DialogType and map close reasons to int results.
 * Parameters gathered by putParam go to the manager with the type when show is called. On close,
 * the inner callback turns the urge into a result through getResultCode and forwards it with the
 * returned parameters.
 */
package com.lanretix.market.startup.dialog;

import android.app.Activity;

import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;

import java.util.Map;

public abstract class Dialog {
	/* メンバ変数用 */
	private DialogManager mDialogManager = null;
	private DialogParameter mDialogParameter = null;
	
	private Callback mCallback = null;
	
	/* コンストラクタ */
	public Dialog(Activity activity){
		mDialogManager = DialogManager.getInstance();
		mDialogManager.setActivity(activity);
		mDialogManager.initialize();
	}
	
	/* 種別ID取得 */
	protected abstract DialogType getType();
	
	/* コンテキストから返値取得 */
	protected abstract int getResultCode(DialogCallback.DIALOG_URGE urge);
	
	/* 私用パラメータ追加 */
	protected final void putParam(String key, Object value){
		if(mDialogParameter == null){
			mDialogParameter = new DialogParameter();
		}
		
		// A null value removes the key instead of storing null.
		if(value == null){
			removeParam(key);
			return;
		}
		
		mDialogParameter.put(key, value);
	}
	
	/* パラメータ削除 */
	protected final void removeParam(String key){
		if(mDialogParameter == null){
			return;
		}
		mDialogParameter.remove(key);
	}
	
	/* パラメータクリア */
	protected final void clearParams(){
		if(mDialogParameter == null){
			return;
		}
		mDialogParameter.clear();
		// Dropping the map makes show pass null until the next putParam.
		mDialogParameter = null;
	}
	
	/* ダイアログを表示 */
	public void show(Callback callback){
		mCallback = callback;
		mDialogManager.showDialog(getType(), mInnerCallback, mDialogParameter);
	}
	
	/*
	 * コンテキストコールバック受け取り
	 */
	private DialogCallback mInnerCallback = new DialogCallback() {
		
		@Override
		public void dialogEvent(DialogCallback.DIALOG_URGE dialogUrge,DialogParameter parameter) {
			// With no callback set, the close event is dropped.
			if(mCallback != null){
				mCallback.onCloseDialog(getResultCode(dialogUrge), parameter);
			}
		}
	};
	
	/*
	 * コールバック
	 */
	public static interface Callback {
		void onCloseDialog(int result, Map<String, Object> params);
	}
}
