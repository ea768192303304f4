/*
 * Sends the token given to the constructor as a silent-mode auth-token request and reads the reply
 * into a new AuthData.
 */
package com.lanretix.market.api;

import android.content.Context;

import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.telegram.TelegramAuthToken;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.login.AuthData;

public class AuthToken extends Api<AuthData>
{
    private String mToken = null;

    public AuthToken( String token )
    {
        this.mToken = token;
    }

    @Override
    protected TelegramBase getTelegram( Context context )
    {
        LogicParameter param = new LogicParameter();
        param.isSilentMode = true;
        // The token is put as given, null included; nothing here checks it for emptiness.
        param.put( "x-auone-token", mToken );

        return new TelegramAuthToken( context, param );
    }

    @Override
    protected AuthData getResponseInstance()
    {
        return new AuthData();
    }

}
