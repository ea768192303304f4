/*
 * Supplies the script name net_myDownloadList2 for the downloaded app list request that
 * TelegramMyDownloadListBase builds, and asks the superclass for auth refresh, device info and the
 * MAC address.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

/**
 * ダウンロード済みアプリ一覧取得コマンド
 * application_id[]=xxx&application_id[]=yyyy のようなリクエストで送信される
 */
public class TelegramMyDownloadList2 extends TelegramMyDownloadListBase {

	public TelegramMyDownloadList2(Context context,LogicParameter param) {
		super(context,param);
		this.param = param;
	}

	@Override
	String getScriptName() {
		// The name is read from the context on each call and becomes the path that the base class
		// appends to getBaseUrl().
		return context.getString(R.string.net_myDownloadList2);
	}

    @Override
    protected boolean isAuthRefreshRequest() {
        return true;
    }

    @Override
    protected boolean needDeviceInfo() {
        return true;
    }
    @Override
    protected boolean needMacAddres() {
        return true;
    }
}
