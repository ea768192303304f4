/*
 * Shared POST logic for requests that list downloaded apps; subclasses supply only the script
 * name, which getHttpConnectUri appends to getBaseUrl(). The body is built in two steps: first one
 * application_id[] field for each ID read from the myapp_cache file through KFileUtil, then every
 * String-valued entry of the logic parameter. The two LogicParameter subclasses fill paging,
 * ordering and bu_flg values. Page and num are stored as Integer, so this class does not add them
 * to the body.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KFileUtil;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ダウンロード済みアプリ一覧取得通信コマンド親
 */
public abstract class TelegramMyDownloadListBase extends TelegramPostMethod {

	/** リクエストパラメター(PARAM_APPLICATION_ID) */
	public static final String PARAM_APPLICATION_ID = "application_id";

	/** リクエストパラメター(PARAM_BU_FLG) */
	public static final String PARAM_BU_FLG = "bu_flg";

	/** リクエストパラメター(PARAM_PAGE) */
	public static final String PARAM_PAGE = "page";

	/** リクエストパラメター(ORDER_CODE) */
	public static final String PARAM_ORDER_CODE = "order_code";

	/** リクエストパラメター(ORDER) */
	public static final String PARAM_ORDER = "order";

	/** リクエストパラメター(NUM) */
	public static final String PARAM_NUM = "num";

	/** キャッシュファイル(xml) */
	public static final String CACHE_FILE = "myapp_cache";

	/** キャッシュファイル(MAP) */
	public static final String CACHE_MAP_FILE = "myapp_map_cache";


    /**
     * setPage and setNum treat 0 or less as unset and remove the key, while the order code and
     * order are removed only on null.
     */
    public static class LogicParameterForGetMyApp extends LogicParameter{
        /**
         * 引数の内容を指定します
         * @param page
         */
        public void setPage(int page){
            if(page<=0){
                this.remove(TelegramMyDownloadListBase.PARAM_PAGE);
            }else{
                this.put(TelegramMyDownloadListBase.PARAM_PAGE, page);
            }
        }
        /**
         * 引数の内容を指定します
         * @param num
         */
        public void setNum(int num){
            if(num<=0){
                this.remove(TelegramMyDownloadListBase.PARAM_NUM);
            }else{
                this.put(TelegramMyDownloadListBase.PARAM_NUM, num);
            }
        }
        /**
         * 引数の内容を指定します
         * @param code
         */
        public void setOrderCode(String code){
            if(code==null){
                this.remove(TelegramMyDownloadListBase.PARAM_ORDER_CODE);
            }else{
                this.put(TelegramMyDownloadListBase.PARAM_ORDER_CODE, code);
            }
        }
        /**
         * 引数の内容を指定します
         * @param order
         */
        public void setOrder(String order){
            if(order==null){
                this.remove(TelegramMyDownloadListBase.PARAM_ORDER);
            }else{
                this.put(TelegramMyDownloadListBase.PARAM_ORDER, order);
            }
        }
    }

    /**
     * Follows the same paging rules as LogicParameterForGetMyApp, plus a bu_flg that is removed on
     * null; for example, setPage(0) removes page and setPage(2) stores 2.
     */
    public static class LogicParameterForMyDownloadList extends LogicParameter{


        /**
         * 引数の内容を指定します
         * @param page
         */
        public void setPage(int page){
            if(page<=0){
                this.remove(TelegramMyDownloadListBase.PARAM_PAGE);
            }else{
                this.put(TelegramMyDownloadListBase.PARAM_PAGE, page);
            }
        }

        /**
         * 引数の内容を指定します
         * @param num
         */
        public void setNum(int num){
            if(num<=0){
                this.remove(TelegramMyDownloadListBase.PARAM_NUM);
            }else{
                this.put(TelegramMyDownloadListBase.PARAM_NUM, num);
            }
        }

        /**
         * 引数の内容を指定します
         * @param flg
         */
        public void setBuFlg(String flg){
            if(flg==null){
                this.remove(TelegramMyDownloadListBase.PARAM_BU_FLG);
            }else{
                this.put(TelegramMyDownloadListBase.PARAM_BU_FLG, flg);
            }
        }
    }

	public TelegramMyDownloadListBase(Context context,LogicParameter param) {
		super(context,param);
	}

    @Override
    public void putHttpRequestBodyParams(List<AbstractMap.SimpleEntry<String, String>> params) throws AppException {
        // Application IDs come from the CACHE_FILE cache rather than from the logic parameter, and
        // each is sent under the repeated name application_id[]; for example, two cached IDs give
        // two fields.
        final List<String> ids = KFileUtil.loadCachedMyApplications(context, CACHE_FILE);
        // キャッシュされたIDからリクエストパラメタを設定する(キャッシュが無い場合はnull)
        if (ids != null) {
            for (final String id : ids) {
                params.add(new AbstractMap.SimpleEntry<String, String>(
                        "application_id[]", id));
            }
        }

        // 文字列のパラメータのみ設定する
        Set<String> set = this.param.keySet();
        Iterator<String> iterator = set.iterator();
        String key;
        Object values;
        while (iterator.hasNext()){
            key = iterator.next();
            values = this.param.get(key);
            // The instanceof test skips Integer values such as page and num from the setters
            // above, and any other non-String value, so only text entries are added after the ID
            // fields.
            if(values instanceof String){
                params.add(new AbstractMap.SimpleEntry<String, String>(key, values.toString()));
            }
        }
    }
	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer uri = new StringBuffer();
		uri.append(getBaseUrl());
		// The abstract getScriptName() decides the endpoint, so each subclass changes only this
		// path.
		uri.append(this.getScriptName());
		return uri.toString();
	}

	/**
	 * スクリプト名の取得
	 *
	 * @return
	 */
	abstract String getScriptName();

}
