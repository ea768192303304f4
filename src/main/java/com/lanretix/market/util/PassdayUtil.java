/*
 * Decides whether the current moment falls inside a pass-day window and whether an app takes part.
 * isPassDayApp checks the app's pass-day flag and then the window stored through KSLUtil under two
 * keys. isRsType only compares a type field. Both isPassday overloads parse start and end with
 * LocationUtil.changeJSTStringToDate as JST "yyyyMMddHHmmss" strings. Both treat the window as
 * including the start and excluding the end.
 */
package com.lanretix.market.util;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.InsufficientStorageException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * パスデイ取得ユーティリティークラス
 */
public class PassdayUtil {
	
	/** タグ */
	private static final String TAG = "PassdayUtil";
	
	/** スマパスの日対象アプリ */
	private static final String PASS_DAY_APL = "1";
	/** 問題パスデイアプリ */
	private static final String RS_TYPE = "1";
	
	/**
	 * スマパスの日アプリ判定
	 * @param context {@link Context}
	 * @param info アプリ情報
	 * @return true：スマパスの日アプリ / false：スマパスの日アプリではない
	 */
	public static boolean isPassDayApp(android.content.Context context, ApplicationInfo info)
	{

		// info must be non-null; it is used before any check.
		KLog.d("isPassDayApp", "ID:" + info.getApplicationId() );
		
		if(!PASS_DAY_APL.equals(info.getPassdayAplflg()))
		{
			KLog.d(TAG, "スマパスの日対象アプリではない。　passdayAplFlg=" + info.getPassdayAplflg());
			return false;
		}
		else
		{
			KLog.d(TAG, "スマパスの日対象アプリ。　 passdayAplFlg=" + info.getPassdayAplflg());
			// The second argument does not affect the result of that overload.
			return isPassday(context, true);
		}
	}
	
	/**
	 * 問題パスデイ判定
	 * @param info アプリ情報
	 * @return true：問題パスデイアプリ / false：問題パスデイアプリではない
	 */
	public static boolean isRsType(ApplicationInfo info)
	{
		KLog.d("isRsType", "ID:" + info.getApplicationId() );
		KLog.d("isRsType", "rs_type:" + info.getRsType() );
		if( RS_TYPE.equals(info.getRsType()))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * パスデイ判定
	 * @param passdayStart パスデイ開始日時
	 * @param passdayEnd パスデイ終了日時
	 * @param context {@link Context}
	 * @return true：パスデイ / false：パスデイではない
	 */
	public static boolean isPassday(String passdayStart, String passdayEnd, Context context)
	{
		Date date = new Date();
			
		// An empty start or end means there is no window, so the result is false.
		if( !TextUtils.isEmpty(passdayStart) && !TextUtils.isEmpty(passdayEnd))
		{
			Date startDate = LocationUtil.changeJSTStringToDate(passdayStart);
			Date endDate = LocationUtil.changeJSTStringToDate(passdayEnd);
			
			// Half-open window: a time equal to the start counts, and a time equal to the end does
			// not.
			if( date.getTime() >= startDate.getTime() && date.getTime() < endDate.getTime() )
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * パスデイ判定
	 * @param context {@link Context}
	 * @param isAppCheck 未使用
	 * @return true：パスデイ中 / false：パスデイ中ではない
	 */
	public static boolean isPassday(android.content.Context context, boolean isAppCheck)
	{
		
		if(null == context)
		{
			return false;
		}
		
		String passdayStart = null;
		String passdayEnd = null;

		// The window comes from stored values rather than from the app info. Any read failure
		// listed below gives false.
		KSLUtil ksl = new KSLUtil(context);
		try{
			passdayStart = ksl.readToKsfHashMapSimple("KEY_PASSDAY_START");
			passdayEnd = ksl.readToKsfHashMapSimple("KEY_PASSDAY_END");
		}catch(FileNotFoundException e ){
			KLog.d(TAG, e.toString());
			return false;

		}catch(OutOfMemoryError e ){
			KLog.d(TAG, e.toString());
			return false;

		}catch(InsufficientStorageException e ){
			KLog.d(TAG, e.toString());
			return false;

		}catch(IOException e ){
			KLog.d(TAG, e.toString());
			return false;
		}
			
		if(TextUtils.isEmpty(passdayStart) || TextUtils.isEmpty(passdayEnd))
		{
			return false;
		}
		
		KLog.d(TAG, "passday_start: " + passdayStart);
		KLog.d(TAG, "passday_end: " + passdayEnd);
		
		Date date = new Date();
		Date sdate = LocationUtil.changeJSTStringToDate(passdayStart);
		Date edate = LocationUtil.changeJSTStringToDate(passdayEnd);
		
		// After-or-equal to the start and before the end gives the same half-open window as the
		// other overload.
		if( (date.after(sdate) || date.compareTo(sdate) == 0)
			&& date.before(edate))
		{
			KLog.d(TAG, "スマパス期間内");
			return true;
		}
		
		KLog.d(TAG, "スマパス期間外");
		return false;
	}
}
