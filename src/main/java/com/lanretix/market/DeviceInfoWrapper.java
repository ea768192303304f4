/*
 * Holds one process-wide wrapper around DeviceInfo and serializes calls to its native getter.
 * loadDeviceInfo checks the phone-state permission on older API levels, stores the native string
 * in DataManager and returns a fresh native result.
 */
package com.lanretix.market;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.util.SelfPermissionChecker;

public class DeviceInfoWrapper {

	private static DeviceInfoWrapper instance = null;
	private DeviceInfo mDeviceInfo;
	private Context mContext;

	private DeviceInfoWrapper(Context context) {
		this.mContext = context;
		mDeviceInfo = new DeviceInfo(context);
	}

	/**
	 * Double-checked locking creates the instance once; the context from the first call is kept
	 * and any later context argument is ignored.
	 */
	public static DeviceInfoWrapper getInstance(Context context) {
		if (instance == null) {
			synchronized (DeviceInfoWrapper.class) {
				if (instance == null) {
					instance = new DeviceInfoWrapper(context);
				}
			}
		}
		return instance;
	}

	public synchronized String getDeviceInfo() {
		return mDeviceInfo.getDeviceInfo();
	}

	public synchronized String loadDeviceInfo() throws CriticalException {
		// Only below API level R is READ_PHONE_STATE required; a denied permission surfaces as
		// CriticalException instead of RuntimePermissionException.
		if (android.os.Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {
			try {
				SelfPermissionChecker.apiCheck(mContext, Manifest.permission.READ_PHONE_STATE);
			} catch (RuntimePermissionException e) {
				throw new CriticalException();
			}
		}
		String deviceInfo = getDeviceInfo();
		if (deviceInfo.startsWith("X")) {
			DataManager.getInstance().setDeviceInfo(deviceInfo);
		} else {
			DataManager.getInstance().setDeviceInfo(deviceInfo);
		}
		return mDeviceInfo.getDeviceInfo();
	}
}
