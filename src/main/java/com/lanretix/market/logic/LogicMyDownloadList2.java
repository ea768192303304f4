/*
 * Supplies TelegramMyDownloadList2 as the request sent by LogicMyDownloadListBase, whose fetch,
 * filter, sort and caching steps then run unchanged.
 */
package com.lanretix.market.logic;

import android.content.Context;

import com.lanretix.market.logic.telegram.TelegramMyDownloadList2;
import com.lanretix.market.logic.telegram.TelegramMyDownloadListBase;

public class LogicMyDownloadList2 extends LogicMyDownloadListBase
{
    @Override
	TelegramMyDownloadListBase getTelegram(Context context, LogicParameter param)
    {
        return new TelegramMyDownloadList2(context, param);
    }
}
