/*
 * Starts BackupRetryService when it receives the resume broadcast; nothing from the incoming
 * intent is passed on.
 */
package com.lanretix.market.backupapp.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 復元再開ブロードキャストレシーバ
 * 
 * 
 */
public class BackupRetryReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent serviceIntent = new Intent(context, BackupRetryService.class);
        context.startService(serviceIntent);
    }
}
