/*
 * Builds the GET request that asks the server for a sub_id for a given package, sent to
 * net_baseurl followed by net_getSubId. The package name set through LogicParameterForGetSubId is
 * copied into the request parameters. When KStaticInfo.usesAst() is true, the password stored in
 * ProtectedDataManager is sent as a header before the superclass adds its own headers. Device info
 * is requested, with an extra ast value of 9 for the IS01 model, and a reply with an empty sub_id
 * is rejected.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.os.Build;

import com.lanretix.market.R;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

public class TelegramGetSubId extends TelegramGetMethod{

    public static class LogicParameterForGetSubId extends LogicParameter{
        private static final long serialVersionUID = 1L;
        public static final String PACKAGE_NAME = "package_name";

        public void setPackageName(String packageName){
            // Only null removes the key; an empty string is still stored and sent.
            if(packageName==null){
                this.remove(PACKAGE_NAME);
            }else{
                this.put(PACKAGE_NAME, packageName);
            }

        }
    }

	public TelegramGetSubId(Context context,LogicParameter param) {
		super(context,param);
	}

	/**
	 * 接続先URLの取得
	 * @param context アプリケーションコンテキスト。URLの取得のために使用
	 * @return 接続先URL
	 */
	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(context.getString(R.string.net_baseurl));
		buffer.append(context.getString(R.string.net_getSubId));
		return buffer.toString();
	}

    @Override
    public Map<String, String> getHttpRequestParam(Context context) throws CriticalException {
        Map<String, String> params = super.getHttpRequestParam(context);

        // pkg名をセット
        params.put("package_name", (String)this.param.get("package_name"));

        return params;
    }

    @Override
    public void chkResponse(XRoot xml) throws AppException {
        super.chkResponse(xml);
        // This runs after the superclass check, so a reply must pass that check first and then
        // carry a non-empty sub_id, otherwise TelegramException is raised.
        if(xml.sub_id==null || xml.sub_id.length()==0){
            throw new TelegramException();
        }
    }

    @Override
    protected Map<String, String> attachAuone(Map<String, String> headerMap) {
        if(KStaticInfo.usesAst()){
            String pass = ProtectedDataManager.getInstance().getAuOnePassword();
            // A missing password becomes an empty string, so the header is present whenever
            // usesAst() is true.
            if(pass==null){
                pass = "";
            }
            headerMap.put("x-auone-password", pass);
        }
        // The superclass runs after the password is put, so it works on the same map and can add
        // to it or overwrite it.
        return super.attachAuone(headerMap);
    }

    @Override
    protected void putDeviceInfo(Map<String, String> params) {
        super.putDeviceInfo(params);
        // Only the IS01 model gets ast set to 9, on top of the device info the superclass added.
        if("IS01".equals(Build.MODEL)){
            // IS01か？
            params.put("ast", "9");
        }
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
