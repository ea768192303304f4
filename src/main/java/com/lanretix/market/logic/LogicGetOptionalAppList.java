/*
 * Plugs a TelegramGetOptionalAppList, built from the context and input parameters, into
 * LogicGetDownloadAppListBase through its getTelegram hook.
 */
package com.lanretix.market.logic;

import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetOptionalAppList;

public class LogicGetOptionalAppList extends LogicGetDownloadAppListBase {
    @Override
    TelegramBase getTelegram(LogicParameter inParam){        
        return new TelegramGetOptionalAppList(context, inParam);
    }
}
