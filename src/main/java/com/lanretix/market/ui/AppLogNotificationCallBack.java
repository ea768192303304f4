/*
 * Receives the outcome code and optional logic result of the app-log consent flow.
 */
package com.lanretix.market.ui;

import com.lanretix.market.logic.LogicParameter;

public interface AppLogNotificationCallBack {

    public void appLogNotificationCallback(int response, LogicParameter result);
}
