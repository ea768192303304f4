/*
 * Posts the life-log consent flag to the market server. LogicParameterForSetLifeLogAgreement
 * writes or removes the lifelog_flg key. The body callback sends every key in the parameter map as
 * a form field. Auth refresh and device info are both requested.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KLog;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * ライフログの利用承諾をマーケットサーバ側と同期するために、送信するためのクラスを定義します。
 */
public class TelegramSetLifeLogAgreemnt extends TelegramPostMethod {

	// ***************************************************************
	// static final field
	private static final String TAG_SELF = "TELEGRAM_SET_LIFE_LOG_AGREEMNT"; // ログ出力用の自クラス名

	private static final String PARAM_LIFELOG_FLG = "lifelog_flg";
 
	// この電文用のパラメータクラスです。
	public static class LogicParameterForSetLifeLogAgreement extends LogicParameter {

		/**
		 * Null removes the key, so no null value reaches the body loop, where toString() is called
		 * on each value.
		 */
		public void setLifelogFlg(String flg){
			if(null == flg){
				remove(PARAM_LIFELOG_FLG);
			}else{
				put(PARAM_LIFELOG_FLG, flg);
			}
		}

	}

	// ***************************************************************
	// Constructor
	
	/**
     * コンストラクタです。<br>
     * @param context アプリケーションのコンテキスト
     * @param param	電文に必要なパラメータ
     */
	public TelegramSetLifeLogAgreemnt(Context context, LogicParameter param) {
		super(context, param);
	}

	// ***************************************************************
	// Override function

	@Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> entries) throws AppException{
		try{
			// Any other keys the caller placed in the parameters are posted as well, not only
			// lifelog_flg.
			for (String key : param.keySet()) {
				String data = param.get(key).toString();
	            SimpleEntry<String,String> entry = new SimpleEntry<String,String>(key,data);
	            entries.add(entry);
	        }
		}catch(IllegalArgumentException e){ 
			throw new TelegramException();	
		}
		// The exit log is written only when the loop completes without an exception.
		KLog.funcOut(TAG_SELF,"putHttpRequestBodyParams");	
	}
	

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
        sb.append(context.getString(R.string.net_baseurl));
        sb.append(context.getString(R.string.net_setLifeLogAgreement));
		return sb.toString();	
	}

	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}

}
