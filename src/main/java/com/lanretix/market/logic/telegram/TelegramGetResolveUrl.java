/*
 * Builds the GET request for the in-store page resolution API, sent to net_baseurl followed by
 * net_getResolveUrl. The caller fills a LogicParameterForGetResolveUrl with an ID and a password.
 * The constructor copies both into fields and then deletes them from the parameter map, so later
 * readers of the map no longer see them. attachAuone sends them only as the x-auone-id and
 * x-auone-password headers.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

/**
 * ストア内の個別ページ解決API
 */
public class TelegramGetResolveUrl extends TelegramGetMethod {
	/** auone ID */
	public static final String KEY_AUONE_ID = "KEY_AUONE_ID";

	/** auone パスワード(暗号化されていない) */
	public static final String KEY_AUONE_PW = "KEY_AUONE_PW";

	private String mId = null;

	private String mPw = null;

    public static class LogicParameterForGetResolveUrl extends LogicParameter{
        /**
         * 引数の内容を指定します
         * @param id
         */
        public void setAuoneId(String id){
            // A null or empty value removes the key instead of storing it, so the constructor then
            // reads null for it.
            if(TextUtils.isEmpty(id)){
                this.remove(KEY_AUONE_ID);
            }else{
                this.put(KEY_AUONE_ID,id);
            }
        }

        /**
         * 引数の内容を指定します
         * @param pw
         */
        public void setAuonePw(String pw){
            if(TextUtils.isEmpty(pw)){
                this.remove(KEY_AUONE_PW);
            }else{
                this.put(KEY_AUONE_PW,pw);
            }
        }
    }

	/**
	 * コンストラクタ
	 * @param context
	 */
	public TelegramGetResolveUrl(Context context,LogicParameter param) {
		super(context,param);
		mId = (String) param.get(TelegramGetResolveUrl.KEY_AUONE_ID);
		mPw = (String) param.get(TelegramGetResolveUrl.KEY_AUONE_PW);

		// チェック済のKEYを削除
		param.remove(TelegramGetResolveUrl.KEY_AUONE_ID);
		// Removal happens after super(...) has run, so the superclass constructor still saw both
		// keys.
		param.remove(TelegramGetResolveUrl.KEY_AUONE_PW);
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(context.getString(R.string.net_baseurl));
		buffer.append(context.getString(R.string.net_getResolveUrl));
		return buffer.toString();
	}

	@Override
	protected Map<String, String> attachAuone(Map<String, String> headerMap) {

		// Each header is added only for a non-empty value; the map passed in is changed in place
		// and returned.
		if (!TextUtils.isEmpty(mId)) {
			headerMap.put("x-auone-id", mId);
		}

		if (!TextUtils.isEmpty(mPw)) {
			headerMap.put("x-auone-password", mPw);
		}

		return headerMap;
	}
}
