/*
 * Reads the secure-settings Android ID, hashes it with MD5 and returns the first 6 digest bytes as
 * a 12-character lowercase hex string. getAndroidId returns the unhashed value instead. Both use
 * the context that the base class holds weakly.
 */
package com.lanretix.market.device.uniqueinfo;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanretix.market.exception.RuntimePermissionException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Android ID
 *
 */
public class AndroidId extends DeviceUniqueInfo {

    public AndroidId(Context context) {
        super(context);
    }

    @Override
    public String getUniqueId() throws RuntimePermissionException {
        // Settings.Secure.getString can return null. getHash turns null or an empty string into
        // null, and this method passes that null straight back as its result.
        String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        byte[] hash = getHash(androidId);
        if (hash == null) {
            return null;
        }
        // Keeping 6 of the 16 MD5 bytes gives 12 hex digits; e.g. a digest starting 0a 1b 2c 3d 4e
        // 5f yields "0a1b2c3d4e5f".
        byte[] byteHash = copyOf(hash, 6);
        return bin2hex(byteHash);
    }

    public String getAndroidId() throws RuntimePermissionException {
        String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return androidId;
    }

    private static byte[] copyOf(byte[] original, int newLength) {
        if (newLength < 0) {
            throw new NegativeArraySizeException();
        }
        // Truncates but never pads: asking for more bytes than the source holds copies only the
        // source's bytes.
        int copyLength = Math.min(original.length, newLength);
        byte[] result = new byte[copyLength];
        System.arraycopy(original, 0, result, 0, copyLength);
        return result;
    }

    /**
     * MD5ハッシュの取得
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
            // getBytes uses the platform default charset, so the digest depends on that encoding.
            md5.update(data.getBytes());
            hash = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            hash = null;
        }

        return hash;
    }

    /**
     * 16進数文字列変換
     * @param src
     * @return
     */
    private static String bin2hex(byte[] src) {
        if (src == null) {
            return null;
        }
        StringBuilder dest = new StringBuilder();
        for (byte data : src) {
            // Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff". %02x pads
            // single digits, e.g. 5 becomes "05".
            dest.append(String.format("%02x", data & 0xff));
        }

        return dest.toString();
    }

}
