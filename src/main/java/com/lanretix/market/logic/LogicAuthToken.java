/*
 * Exchanges the x-auone-token from the input parameter for AuthData through the AuthToken API and
 * returns it under KEY_AUTH_DATA. The result always holds KEY_MARKET_AUTH_RESPONSE with a null
 * value.
 */
package com.lanretix.market.logic;

import com.lanretix.market.api.AuthToken;
import com.lanretix.market.device.uniqueinfo.DeviceUniqueInfoUtil;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.login.AuthData;

/**
 * 認証レスポンス取得ロジック<br>
 * 与えられたx-auone-token（String）を使い、
 * 認証のレスポンスを取得する。<br>
 */
public class LogicAuthToken extends LogicBase {
    public static final String KEY_AUTH_DATA = "auth_data";
    public static final String KEY_MARKET_AUTH_RESPONSE = "market_auth_resp";

    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter param)
            throws AppException {
        // Called before the token request; its return value is not used.
        DeviceUniqueInfoUtil.getDeviceUniqueInfo(context);

        String auoneToken = (String)param.get("x-auone-token");

        AuthToken apiAathToken = new AuthToken(auoneToken);
        // The token is passed as given, even when the parameter lacks it and it is null.
        AuthData authData = apiAathToken.getResponse(context);

        LogicParameter rst = new LogicParameter();
        rst.put(KEY_AUTH_DATA, authData);
        rst.put(KEY_MARKET_AUTH_RESPONSE, null);

        return rst;
    }

    @Override
    protected void onCancelledLogic() {
    }

    @Override
    protected void onPostExecuteLogic(LogicParameter param)
            throws AppException {
        callTaskEnd(param);
    }

    @Override
    protected void onPreExecuteLogic() {
    }
}
