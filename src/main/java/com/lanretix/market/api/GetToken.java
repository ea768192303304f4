/*
 * Sends the id and password from the given IdPw as a silent-mode get-token request and reads the
 * reply into a new AuthData.
 */
package com.lanretix.market.api;

import android.content.Context;

import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetToken;
import com.lanretix.market.login.AuthData;
import com.lanretix.market.login.IdPw;

public class GetToken extends Api<AuthData>
{
    private IdPw mIdPw = null;

    public GetToken( IdPw idPw )
    {
        this.mIdPw = idPw;
    }

    @Override
    protected TelegramBase getTelegram( Context context )
    {
        LogicParameter param = new LogicParameter();
        param.isSilentMode = true;
        // mIdPw must be non-null by the time getTelegram runs, since its id and pw fields are read
        // directly and the constructor does not check it.
        param.put( "x-auone-id", mIdPw.id );
        param.put( "x-auone-password", mIdPw.pw );

        return new TelegramGetToken( context, param );
    }

    @Override
    protected AuthData getResponseInstance()
    {
        return new AuthData();
    }

}
