/*
 * Sends the market value from the constructor, plus the system ID and token when present, as a
 * silent-mode request. Only the common result code and messages are kept from the reply.
 */
package com.lanretix.market.api;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramPostMarketAuth;

public class PostMarketAuth extends Api<SimpleResponse>
{
    private String mMarketAuth  = null;
    private String mSystemAuId  = null;
    private String mAuOneToken  = null;

    public PostMarketAuth( String marketAuth, String systemAuId, String auOneToken )
    {
        this.mMarketAuth    = marketAuth;
        this.mSystemAuId    = systemAuId;
        this.mAuOneToken    = auOneToken;
    }

    @Override
    protected TelegramBase getTelegram( Context context )
    {

        LogicParameter param = new LogicParameter();
        param.isSilentMode = true;
        // KEY_MARKET is always added, even when its value is null.
        param.put("KEY_MARKET", mMarketAuth);
        // The two optional values are left out entirely when null or empty, since
        // TextUtils.isEmpty treats both alike.
        if( !TextUtils.isEmpty( mSystemAuId ) )
        {
            param.put("KEY_SYS_AUONE_ID", mSystemAuId);
        }
        if( !TextUtils.isEmpty( mAuOneToken ) )
        {
            param.put("KEY_AUONE_TOKEN", mAuOneToken);
        }

        return new TelegramPostMarketAuth( context, param );

    }

    @Override
    protected SimpleResponse getResponseInstance()
    {
        return new SimpleResponse();
    }

}
