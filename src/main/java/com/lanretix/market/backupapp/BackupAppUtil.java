/*
 * Answers two checks for the backup app feature: whether the permission is defined by the expected
 * package, and whether the download service is running.
 */
package com.lanretix.market.backupapp;

import android.app.ActivityManager;
import android.content.Context;

import com.lanretix.market.backupapp.download.BackupAppDownloadManager;

import java.util.List;

public class BackupAppUtil {

	/** ハッシュ値 */
	private static final String MARKET_HASH = "5510C6E6 A0315C1E 98A6CF92 643DEFE2 12DD2547 59D656C4 61FEC61A EF97C886";
	
	/** 権限名 */
	private static final String PERMISSION_NAME = "com.lanretix.market.permission.RESTORE_BACKEDUP_APP";
	
	/**
	 * バックアップ権限チェック.
	 * 
	 * @param context コンテキスト.
	 * @return true=権限あり
	 */
	public static boolean checkBackupPermission(Context context) {
		
		// SigPerm.test removes the spaces from MARKET_HASH and compares it with the value derived
		// from the package that defines PERMISSION_NAME; an undefined permission fails the check.
		return SigPerm.test(context, PERMISSION_NAME, MARKET_HASH);
	}
	/**
	 * ダウンロード処理が動作中かを調べる
	 * 
	 * @param context　コンテキスト
	 * @return true=動作中　false=no
	 */
	public static boolean isDownloadProcessRunning(Context context) {
		return isServiceRunning(context, BackupAppDownloadManager.class.getCanonicalName());
	}


	/**
	 * サービスが起動中かどうかをシステムから調べる
	 * @param serviceName　サービス名
	 * @return true=動作中　false=no
	 */
	private static boolean isServiceRunning(Context context, String serviceName){
		
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service the system will report, and the loop
		// below matches them on class name.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
			
		for (ActivityManager.RunningServiceInfo service : services) {
	        if(serviceName.equals(service.service.getClassName()) == true) {
	            return true;
	        }
	    }
		
		return false;
	}
	
}
