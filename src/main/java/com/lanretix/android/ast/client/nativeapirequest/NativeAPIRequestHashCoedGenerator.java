/*
 * Derives short codes from the app's own signing certificates. getAppSignatures reads this
 * package's signers from PackageManager, choosing the API by SDK level, and hands each
 * certificate's text, with the package name, to getHash. getHash takes SHA-256 of that text, keeps
 * the first 9 bytes, Base64-encodes them and trims the result to 11 characters. The class holds no
 * state, and failures are logged, giving an empty list or a skipped entry.
 */
package com.lanretix.android.ast.client.nativeapirequest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.lanretix.android.ast.client.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 * Hash code generation class when calling JavaScript API with parameters.
 *
 */
class NativeAPIRequestHashCoedGenerator {
    /**
     * This is the algorithm name given to MessageDigest.getInstance. SHA-256 yields 32 bytes, and
     * only NUM_HASHED_BYTES of them are kept.
     */
    private static final String HASH_TYPE = "SHA-256";
    private static final int NUM_HASHED_BYTES = 9;
    /**
     * 9 bytes are 72 bits, which Base64 writes as exactly 12 characters (9 / 3 × 4) with no
     * padding. Keeping 11 drops the last character, leaving 66 bits of the hash.
     */
    private static final int NUM_BASE64_CHAR = 11;

    /**
     *
     * Hash code generation method, one hash code per signing certificate of the app
     *
     * @param context Context
     * @return Hash codes of NUM_BASE64_CHAR characters each
     */
    static ArrayList<String> getAppSignatures(Context context) {

        ArrayList<String> appSignatures = new ArrayList<>();

        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            Signature[] signatures;
            // signingInfo and GET_SIGNING_CERTIFICATES exist from API 28 (P), so older releases
            // read the signatures field instead. Either way, each returned certificate gets its
            // own hash.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                signatures = packageManager.getPackageInfo(packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            } else {
                signatures = packageManager.getPackageInfo(packageName,
                        PackageManager.GET_SIGNATURES).signatures;
            }

            for (Signature signature : signatures) {
                String hash = getHash(packageName, signature.toCharsString());
                if (hash != null) {
                    appSignatures.add(String.format("%s", hash));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup throws before the loop starts, so in this case the caller receives an
            // empty list.
            LogUtil.printStackTrace(e);
        }
        return appSignatures;
    }

    // Do a SHA hash
    private static String getHash(String packageName, String signature) {
        // The hashed text is the package name, one space, then the certificate as the hex text
        // from Signature.toCharsString.
        String appInfo = packageName + " " + signature;
        // noinspection TryWithIdenticalCatches
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
            // StandardCharsets is available from API 19 (KitKat).
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hashSignature = messageDigest.digest();

            // truncated into NUM_HASHED_BYTES
            // noinspection PrimitiveArrayArgumentToVarargsMethod
            hashSignature = Arrays.copyOfRange(hashSignature, 0, NUM_HASHED_BYTES);
            // encode into Base64
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            // NO_PADDING and NO_WRAP keep '=' and a trailing newline out, so substring counts only
            // Base64 characters. With 12 produced, cutting at 11 stays in range.
            base64Hash = base64Hash.substring(0, NUM_BASE64_CHAR);

            return base64Hash;
        } catch (NoSuchAlgorithmException e) {

            // getAppSignatures skips the null this path returns.
            LogUtil.printStackTrace(e);
        }
        return null;
    }
}
