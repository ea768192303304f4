/*
 * Takes no input: the request carries only the silent-mode flag, and the reply fills a new
 * VersionInfo.
 */
package com.lanretix.market.api;

import android.content.Context;

import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramCheckVersion;
import com.lanretix.market.login.VersionInfo;

public class CheckVersion extends Api<VersionInfo>
{

    @Override
    protected TelegramBase getTelegram( Context context )
    {
        LogicParameter param = new LogicParameter();
        // Silent mode is set the same way as in the other Api subclasses.
        param.isSilentMode = true;

        return new TelegramCheckVersion( context, param );
    }

    @Override
    protected VersionInfo getResponseInstance()
    {
        return new VersionInfo();
    }

}
