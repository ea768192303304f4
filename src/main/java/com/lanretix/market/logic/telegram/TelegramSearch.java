/*
 * Performs an application search as a GET request against the search endpoint. getHttpRequestParam
 * extends the superclass query map with the keyword and with optional sort, order, page, bu_flg
 * and provide_target values taken from the parameters. Apart from the keyword, a field is added
 * only when its parameter is non-null. chkResponse rejects replies that lack the list paging data
 * or the applications element.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/**
 * このクラスは、Search電文を処理するクラスです。
 */
public class TelegramSearch extends TelegramGetMethod {

// ====================================================================
// member function

    /**
     * コンストラクタです
     * @param context アプリケーションのコンテキスト
     * @param param	電文に必要なパラメータ
     */
    public TelegramSearch(Context context, LogicParameter param) {
        super(context, param);
    }

// ====================================================================
// override method

    @Override
    public String getHttpConnectUri(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append(context.getString(R.string.net_baseurl));
        sb.append(context.getString(R.string.net_search));
        // Logs the assembled URL at info level before returning it.
        KLog.i("#base url : ", sb.toString());
        return sb.toString();
    }

    @Override
    public Map<String, String> getHttpRequestParam(Context context) throws CriticalException {
        // Starts from the superclass map, so its common parameters are kept and the search fields
        // are added on top.
        Map<String, String> map = super.getHttpRequestParam(context);
        String val;
        String keyword = (String)param.get("KEY_LOGIC_KEYWORD");
        val = keyword;
        // Unlike the fields below, the keyword is put without a null check.
        map.put("keyword", val);
        String sort = (String)param.get("KEY_LOGIC_SORT");
        if ( sort != null ){
            map.put("sort", sort);
        }
        String order = (String)param.get("KEY_LOGIC_ORDER");
        if ( order != null ){
            map.put("order", order);
        }
        String page = (String)param.get("KEY_LOGIC_PAGE");
        if ( page != null ){
            map.put("page", page);
        }
        // Any present value other than "1" is normalised to "9"; for example "0" or "2" is sent as
        // "9", while an absent key sends no bu_flg at all.
        String buflag = (String)param.get("KEY_LOGIC_BU_FLG");
        if (buflag != null) {
            if (buflag == null || !"1".equals(buflag)) {
                buflag = "9";
            } else {
                buflag = "1";
            }
            map.put("bu_flg", buflag);
        }
        
        // This key is read under its wire name "provide_target", unlike the KEY_LOGIC_* keys
        // above.
        String providerTarget = (String) param.get("provide_target");
        if ( providerTarget != null ){
            map.put("provide_target", providerTarget);
        }
        
        return map;
    }

    @Override
    public void chkResponse(XRoot root) throws AppException {
        // The list element and both its page and total fields must be present; any one missing
        // throws TelegramException.
        if ( root.list == null ||
                root.list.page == null ||
            root.list.total == null ){
            throw new TelegramException();
        }

        // Only a null applications element is rejected here.
        if ( root.applications == null ){
            throw new TelegramException();
        }
    }

}
