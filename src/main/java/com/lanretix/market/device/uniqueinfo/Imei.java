/*
 * Reads the device IMEI through TelephonyManager after a READ_PHONE_STATE check, MD5-hashes it and
 * returns the first 6 digest bytes as 12 lowercase hex digits. getUniqueId calls getIMEI, then
 * getHash, copyOf and bin2hex in that order. The context comes from the base class's weak
 * reference.
 */
package com.lanretix.market.device.uniqueinfo;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.util.SelfPermissionChecker;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * IMEI
 *
 */
public class Imei extends DeviceUniqueInfo {
    public Imei(Context context) {
        super(context);

    }

    @Override
    public String getUniqueId() throws RuntimePermissionException {
        String imei = getIMEI();
        if (TextUtils.isEmpty(imei)) {
            // A null or empty IMEI is returned unchanged instead of being hashed, so callers see
            // null or "" as given.
            return imei;
        }
        byte[] hash = getHash(imei);
        // Keeps 6 of the 16 MD5 bytes; e.g. a digest starting ff 00 10 produces a string starting
        // "ff0010" that ends after 12 hex digits.
        byte[] byteHash = copyOf(hash, 6);
        return bin2hex(byteHash);
    }

    private static byte[] copyOf(byte[] original, int newLength) {
        if (newLength < 0) {
            throw new NegativeArraySizeException();
        }
        int copyLength = Math.min(original.length, newLength);
        byte[] result = new byte[copyLength];
        System.arraycopy(original, 0, result, 0, copyLength);
        return result;
    }

    /**
     * IMEIの取得
     *
     * @return IMEI
     */
    public String getIMEI() throws RuntimePermissionException {
        Context context = getContext();
        // The permission check runs first. The null-context test below guards only the
        // TelephonyManager lookup.
        SelfPermissionChecker.apiCheck(context, Manifest.permission.READ_PHONE_STATE);
        if (context == null) {
            return "";
        }
        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // getImei exists from API 26 (O) onward; older releases use getDeviceId instead.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            return tm.getImei();
        } else {
            return tm.getDeviceId();
        }
    }

    /**
     * MD5ハッシュの取得
     *
     * @param data
     * @return
     */
    private byte[] getHash(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        byte[] hash = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data.getBytes());
            hash = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            hash = null;
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * 16進数文字列変換
     *
     * @param src
     * @return
     */
    private static String bin2hex(byte[] src) {
        if (src == null) {
            return null;
        }
        StringBuilder dest = new StringBuilder();
        for (byte data : src) {
            // The 0xff mask keeps negative bytes from sign-extending, and %02x pads to two digits,
            // e.g. 10 becomes "0a".
            dest.append(String.format("%02x", data & 0xff));
        }

        return dest.toString();
    }

}
