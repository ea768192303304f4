/*
 * Posts the AppLog consent state to the market server. The nested parameter class gives typed
 * setters that write or remove the carrier, API level, market version, consent flag and banner
 * trigger keys. The body callback then sends every key in the parameter map as a form field, after
 * the device pairs the base class adds. Auth refresh and device info are both requested.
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
 * Applogの利用承諾をマーケットサーバ側と同期するために、送信するためのクラスを定義します。
 */
public class TelegramSetAppLogAgreemnt extends TelegramPostMethod {

	// ***************************************************************
	// static final field
	private static final String TAG_SELF = "TELEGRAM_SET_APP_LOG_AGREEMNT"; // ログ出力用の自クラス名

	// この電文用のパラメータクラスです。
	public static class LogicParameterSetAppLogAgreemnt extends LogicParameter {
		/**
		 * 通信キャリアを設定します
		 * 
		 * @param carrier 通信キャリアを表す文字列
		 * 
		 */
		public void setCarrierName(String carrier){
			// Passing null removes the key rather than storing null, so the body loop never sees a
			// null value for it; the four setters below follow the same rule.
			if(null == carrier){
				remove("carrier");
			}else{
				put("carrier", carrier);
			}			
		}

		/**
		 * Android OSのAPIレベルを設定します
		 * 
		 * @param api APIレベルを表す文字列
		 */
		public void setApiLevel(String api){
			if(null == api){
				remove("api_level");
			}else{
				put("api_level", api);
			}
		}
		
		/**
		 * マーケットのバージョンを設定します
		 * 
		 * @param version マーケットのバージョン
		 */
		public void setMarketVersion(String version){
			if(null == version){
				remove("market_version");
			}else{
				put("market_version", version);
			}
		}
		
		/**
		 * Applog利用許諾フラグを設定します
		 * 
		 * @param flg Applog利用許諾フラグ
		 */
		public void setAppLogFlg(String flg){
			if(null == flg){
				remove("applog_flg");
			}else{
				put("applog_flg", flg);
			}
		}
		
		/** 
		 * 利用許諾バナー表示契機を設定します
		 * 
		 * @param flg 表示契機を表す文字列
		 */
		public void setDispFlg(String flg){
			if(null == flg){
				remove("disp_flg");
			}else{
				put("disp_flg", flg);
			}
		}
		
	}
	// ***************************************************************
	// Constructor
	/**
	 * コンストラクタです。
	 * @param context アプリケーションのコンテキスト
	 * @param param	電文に必要なパラメータ
	 */
	public TelegramSetAppLogAgreemnt(Context context, LogicParameter param) {
        super(context, param);
	}
	//***************************************************************
	// Override関数
	//***************************************************************
	@Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> entries) throws AppException{
		try{
			// Each key is sent under its own name, so the keys set through
			// LogicParameterSetAppLogAgreemnt, such as "applog_flg", appear in the body verbatim,
			// together with any other key the caller added.
			for (String key : param.keySet()) {
				String data = param.get(key).toString();
	            SimpleEntry<String,String> entry = new SimpleEntry<String,String>(key,data);
	            entries.add(entry);
	        }
		}catch(IllegalArgumentException e){ 
			throw new TelegramException();	
		}
		// The exit log is written only on the normal path, because the exception path leaves
		// before reaching it.
		KLog.funcOut(TAG_SELF,"putHttpRequestBodyParams");	
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
        sb.append(context.getString(R.string.net_baseurl));
        sb.append(context.getString(R.string.net_setAppLogAgreemnt));
		return sb.toString();	
	}
	//***************************************************************
	// protected関数
	//***************************************************************
	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}

}
