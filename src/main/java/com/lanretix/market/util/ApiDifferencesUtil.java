/*
 * Wraps Android calls whose form changed between API levels. Each method checks
 * Build.VERSION.SDK_INT, or APILevelConstants.getSwitchValue, and calls either the newer or the
 * older API. The link helpers build an anchor string and pass it through htmlFromHtml, then make
 * the TextView's links tappable. The methods keep no state and can be called in any order.
 */
package com.lanretix.market.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanretix.market.exception.RuntimePermissionException;

import java.util.List;

public class ApiDifferencesUtil {
	// Html.fromHtml(String)変換
	public static Spanned htmlFromHtml(final String aStr) {
		if (Build.VERSION.SDK_INT >= APILevelConstants.NOUGAT_SDK_VERSION) {
			// FROM_HTML_MODE_LEGACY gives the same parsing as the one-argument call used below 24.
			return Html.fromHtml(aStr, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(aStr);
		}
	}
	
	// <a href=URL>LABEL</a>を含むTextViewに設定
	public static void makeLinkView(TextView aLabelField, final String aLabel, final String aUrl) {
		String	s = "<a href=" + aUrl + ">" + aLabel + "</a>";
		

		// setText gets the Spanned from htmlFromHtml so that URL spans exist for the movement
		// method set next to act on.
		aLabelField.setText(htmlFromHtml(s));
		
		// リンクをタップ可能にする
		aLabelField.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// <a href=URL>LABEL</a>を含むTextViewに設定
	//	- LABELの前にprefix、後ろにsuffixが付く
	public static void makeLinkView(TextView aLabelField, final String aLabel, final String aUrl,
									final String aPrefix, final String aSuffix) {
		// The prefix and suffix go outside the anchor, so only the label is tappable. A null or
		// empty prefix or suffix is skipped.
		String	s = "<a href=" + aUrl + ">" + aLabel + "</a>";
		
		if (!TextUtils.isEmpty(aPrefix)) {
			//前にprefixを付ける
			s = aPrefix + s;
		}
		if (!TextUtils.isEmpty(aSuffix)) {
			//後ろにsuffixを付ける
			s = s + aSuffix;
		}
		// The prefix and suffix pass through the HTML parser too, so any markup in them is
		// rendered.
		aLabelField.setText(htmlFromHtml(s));
		
		// リンクをタップ可能にする
		aLabelField.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Returns -1 for a null task. Otherwise it reads taskId when the device is on Q or later and
	 * the older id field below that.
	 */
	public static int getTaskId(final ActivityManager.RunningTaskInfo aTaskInfo) {
		if (aTaskInfo == null) {
			return -1;
		}

		// The argument caps the result at 29, so it equals 29 only when the device level is 29 or
		// more. On a device at 28 the call returns 28 and the id branch runs.
		if (APILevelConstants.getSwitchValue(APILevelConstants.Q_SDK_VERSION) == APILevelConstants.Q_SDK_VERSION) {
			return aTaskInfo.taskId;
		} else {
			return aTaskInfo.id;
		}
	}

	/**
	 * On 30 and up, READ_PHONE_STATE is checked through SelfPermissionChecker.apiCheck before
	 * getDataNetworkType is called. Below 30, getNetworkType is called with no such check.
	 */
	public static int getNetworkType(final Context aContext, final TelephonyManager aTelephonyManager) throws RuntimePermissionException {
		if (APILevelConstants.R_SDK_VERSION <= Build.VERSION.SDK_INT) {
			SelfPermissionChecker.apiCheck(aContext, Manifest.permission.READ_PHONE_STATE);
			return aTelephonyManager.getDataNetworkType();
		} else {
			return aTelephonyManager.getNetworkType();
		}
	}

	/**
	 * Context.getDisplay is used only on 30 and up and only for an Activity. Other contexts and
	 * older levels fall back to the WindowManager's default display.
	 */
	public static Display getDefaultDisplay(final Context aContext, final WindowManager aWindowManager) {
		if (APILevelConstants.R_SDK_VERSION <= Build.VERSION.SDK_INT) {
			if (aContext instanceof Activity) {
				return aContext.getDisplay();
			}
		}
		return aWindowManager.getDefaultDisplay();
	}

	/**
	 * Returns null on 30 and up when the package is unknown (NameNotFoundException) or no install
	 * source info comes back. Below 30 the result of getInstallerPackageName is passed through as
	 * is.
	 */
	public static String getInstallerPackageName(final PackageManager aPm, final String aPackageName) {
		String	lResult = null;
		if (APILevelConstants.R_SDK_VERSION <= Build.VERSION.SDK_INT) {
			try {
				final InstallSourceInfo lInfo = aPm.getInstallSourceInfo(aPackageName);
				if (lInfo == null) {
					return null;
				}
				lResult = lInfo.getInstallingPackageName();
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		} else {
			lResult = aPm.getInstallerPackageName(aPackageName);
		}
		return lResult;
	}
	
	// API31以上の場合はPendingIntent.FLAG_MUTABLEを付ける
	// API31以上ではFLAG_MUTABLEかFLAG_IMMUTABLEを指定しないと例外が発生する
	public static int getPendingIntentFlag(int aOrigin) {
		// On 31 and up, the caller's flags are kept and FLAG_MUTABLE is added unless FLAG_IMMUTABLE
		// is set, so 0 becomes FLAG_MUTABLE alone. Below 31 the value is returned unchanged.
		if (APILevelConstants.S_SDK_VERSION <= Build.VERSION.SDK_INT) {
			// API31以上
			switch(aOrigin) {
				// Both single-flag cases give the result the default branch would give, e.g.
				// FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT|FLAG_MUTABLE.
				case PendingIntent.FLAG_CANCEL_CURRENT:
					aOrigin = PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE;
					break;
				case PendingIntent.FLAG_UPDATE_CURRENT:
					aOrigin = PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE;
					break;
				default:
					// A caller that set FLAG_IMMUTABLE is left unchanged, e.g.
					// FLAG_ONE_SHOT|FLAG_IMMUTABLE is returned as is, while FLAG_ONE_SHOT alone
					// gains FLAG_MUTABLE.
					if ((aOrigin & PendingIntent.FLAG_IMMUTABLE) == 0) {
						aOrigin |= PendingIntent.FLAG_MUTABLE;
					}
					break;
			}
		}
		return aOrigin;
	}

	/**
	 * Returns nothing and stops the foreground state itself. On 24 and up, true maps to
	 * STOP_FOREGROUND_REMOVE and false to STOP_FOREGROUND_DETACH; below 24 the boolean overload is
	 * called as given.
	 */
	public static void getStopForegroundMethod(Service aService, boolean aBooleanOrigin) {
		if((APILevelConstants.NOUGAT_SDK_VERSION <= Build.VERSION.SDK_INT) && aBooleanOrigin) {
			aService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
		}
		else if (APILevelConstants.NOUGAT_SDK_VERSION <= Build.VERSION.SDK_INT) {
			aService.stopForeground(Service.STOP_FOREGROUND_DETACH);
		}
		else {
			aService.stopForeground(aBooleanOrigin);
		}
	}

	/**
	 * The change* methods share one pattern. On 33 and up, the int flags are wrapped with the
	 * matching Flags.of and passed to the newer overload; below 33 the int overload is used.
	 * NameNotFoundException goes to the caller.
	 */
	public static ApplicationInfo changeGetApplicationInfo(final PackageManager aPackageManager, final String aPackageName,	int aFlags)
			throws PackageManager.NameNotFoundException {	
		if (APILevelConstants.T_SDK_VERSION <= Build.VERSION.SDK_INT){
			return aPackageManager.getApplicationInfo(aPackageName, PackageManager.ApplicationInfoFlags.of(aFlags));
		} else {
			return aPackageManager.getApplicationInfo(aPackageName, aFlags);
		}
	}

	public static List<PackageInfo> changeGetInstalledPackages(final PackageManager aPackageManager, int aFlags) {
		if (APILevelConstants.T_SDK_VERSION <= Build.VERSION.SDK_INT){
			return aPackageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(aFlags));
		} else {
			return aPackageManager.getInstalledPackages(aFlags);
		}
	}

	public static PackageInfo changeGetPackageInfo(final PackageManager aPackageManager, final String aPackageName,	int aFlags)
			throws PackageManager.NameNotFoundException {	
		if (APILevelConstants.T_SDK_VERSION <= Build.VERSION.SDK_INT){
			return aPackageManager.getPackageInfo(aPackageName, PackageManager.PackageInfoFlags.of(aFlags));
		} else {
			return aPackageManager.getPackageInfo(aPackageName, aFlags);
		}
	}

	/**
	 * resolveContentProvider returns null, rather than throwing, when no provider matches, on
	 * either branch.
	 */
	public static ProviderInfo changeResolveContentProvider(final PackageManager aPackageManager, final String aName,	int aFlags) {	
		if (APILevelConstants.T_SDK_VERSION <= Build.VERSION.SDK_INT){
			return aPackageManager.resolveContentProvider(aName, PackageManager.ComponentInfoFlags.of(aFlags));
		} else {
			return aPackageManager.resolveContentProvider(aName, aFlags);
		}
	}

}
