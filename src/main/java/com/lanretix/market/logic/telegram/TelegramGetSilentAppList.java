/*
 * Builds the GET request for the list of apps that are update targets and already downloaded, sent
 * to getBaseUrl() followed by net_getSilentAppList. The optional au_id_flg value is read from the
 * logic parameter once, in the constructor, and is added to the request parameters when present. A
 * MAC address is requested from the superclass. chkResponse logs the parsed reply under the
 * SILENT_APP_UPDATE tag and rejects any reply that lacks an update application list.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/**
 * アップデート対象＆DL済みアプリ一覧URL取得
 */
public class TelegramGetSilentAppList extends TelegramGetMethod {
    public static final String TAG = "SILENT_APP_UPDATE";
	/**アプリ一覧URL取得時に付加するキー(リファラID) **/
	public static final String KEY_REFERER="referer";

	/**アプリ一覧URL取得時に付加するキー(au板ID) **/
	public static final String KEY_AU_ID_FLG = "au_id_flg";

	private String mAuIdFlg = null;

    /**
     * Both setters store non-empty values and remove their key for null or empty input.
     */
    public static class LogicParameterSilentUpdateApp extends LogicParameter{
        /**
         * 引数の内容を指定します
         * @param au_id_flg
         */
        public void setAuIdFlg(String au_id_flg){
            if(TextUtils.isEmpty(au_id_flg)){
                this.remove(KEY_AU_ID_FLG);
            }else{
                this.put(KEY_AU_ID_FLG,au_id_flg);
            }
        }

        /***
         * 引数の内容を指定します
         * @param refererId
         */
        public void setRefererId(String refererId){
            if(TextUtils.isEmpty(refererId)){
                this.remove(KEY_REFERER);
            }else{
                this.put(KEY_REFERER,refererId);
            }
        }
    }

	public TelegramGetSilentAppList(Context context,LogicParameter param) {
		super(context,param);
		// A null param leaves mAuIdFlg null, so getHttpRequestParam adds no au_id_flg.
		if( param!=null ){
			mAuIdFlg = (String) param.get(TelegramGetSilentAppList.KEY_AU_ID_FLG);
		}
	}

	/**
	 * 接続先URLの取得
	 * @param context
	 * @return
	 */
	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getBaseUrl());
		buffer.append(context.getString(R.string.net_getSilentAppList));
		return buffer.toString();
	}

	/**
	 * リクエストパラメータを作成します。
	 * @param context
	 * @return
	 */
	@Override
	public Map<String, String> getHttpRequestParam(Context context)  throws CriticalException {
		Map<String, String> params = super.getHttpRequestParam(context);
		if (mAuIdFlg != null) {
			params.put(TelegramGetSilentAppList.KEY_AU_ID_FLG, mAuIdFlg);
		}

		return params;
	}

    @Override
    protected boolean needMacAddres() {
        return true;
    }

    @Override
    public void chkResponse(XRoot xml) throws AppException {
        // The log entry joins the class name, a method name taken from the current thread's stack
        // trace, and the text of the reply.
        KLog.d(TAG,new StringBuffer()
        .append(this.getClass().getSimpleName())
        .append(":")
        .append(Thread.currentThread().getStackTrace()[1].getMethodName())
        .append("¥n")
        .append(xml.toString()).toString());
        // 通信結果のチェック
        if (xml.updateApplications == null) {
            throw new TelegramException(); // 通信エラー
        }

        // Reaching this check means updateApplications exists; a missing applications list inside
        // it is raised as the same TelegramException, which marks a communication error.
        if (xml.updateApplications.applications == null) {
            throw new TelegramException(); // 通信エラー
        }
    }
}
