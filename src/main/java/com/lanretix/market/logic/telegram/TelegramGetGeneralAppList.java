/*
 * Runs a generic app-list GET whose target URL and extra query values both come from the logic
 * parameter. The constructor splits the String entries into the URL under key "url" and a map of
 * the others. getHttpConnectUri returns that URL. getHttpRequestParam merges the map over the
 * superclass parameters and forces pay=true. chkResponse checks the list paging and applications
 * nodes, and checks parent categories only for the app-list endpoint.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XCategory;
import com.lanretix.market.xml.XRoot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 汎用アプリ一覧取得の電文処理
 *
 */
public class TelegramGetGeneralAppList extends TelegramGetMethod {

	/**
	 * [パラメータ]URL
	 */
	public static final String PARAM_URL = "url";

	/**
	 * [イン]URL
	 */
	private String url = null;

	/**
	 * [イン]汎用パラメータ
	 */
	private Map<String, String> params = null;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param param パラメータ
     */
    public TelegramGetGeneralAppList(Context context, LogicParameter param) {
    	super(context, param);

    	// ConcurrentHashMap rejects null values, hence the null check below. Non-String entries
    	// such as Booleans are skipped entirely, and the "url" entry never reaches the query map.
    	params = new ConcurrentHashMap<String, String>();
    	for (final String key : param.keySet()) {
			final Object val = param.get(key);
			if (val instanceof String) {
				final String value = (String) val;
				if (PARAM_URL.equals(key)) {
					url = value;
				} else {
					if (value != null) {
						params.put(key, value);
					}
				}
			}
		}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void chkResponse( XRoot xmlRoot ) throws AppException {
    	if(xmlRoot.list == null || xmlRoot.list.page == null || xmlRoot.list.total == null) {
    		throw new TelegramException();
    	}

    	if(xmlRoot.applications == null) {
    		throw new TelegramException();
    	}

		// アプリー覧取得のみカテゴリーのノード有り
		if ((context.getString(R.string.net_baseurl) + context.getString(R.string.net_getAppilcationList)).equals(url)) {
			if (xmlRoot.parents != null) {
				for (final XCategory category : xmlRoot.parents.categories) {
					// 親 カテゴリ ID
					if (category.category_id == null) {
						throw new TelegramException();
					}
					// 親 カテゴリ 名
					if (category.category_name == null) {
						throw new TelegramException();
					}
					// 親 カテゴリ サブカテゴリ登録フラグ
					if (category.has_subcategory == null) {
						throw new TelegramException();
					}
				}
			}
		}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHttpConnectUri( Context context ) {
        // This is null if the parameter had no String under "url".
        return url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getHttpRequestParam( Context context ) throws CriticalException {
    	Map<String, String> http_param = super.getHttpRequestParam(context);
    	// Entries taken from the parameter override superclass values that use the same key.
    	for (final String key : params.keySet()) {
    		final String value = params.get(key);
    		if (key != null && value != null) {
    			http_param.put(key, value);
    		}
    	}
    	//pay/無料の切り替え
    	http_param.put("pay", "true");
    	return http_param;
    }
}
