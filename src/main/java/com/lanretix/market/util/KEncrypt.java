/*
 * Provides two static services: lowercase-hex message digests of strings, and symmetric encryption
 * and decryption of strings with a key derived inside the class. encrypt(String,String) digests
 * the input with the named MessageDigest algorithm and passes the bytes to hashByte2String. The
 * Context-taking encrypt and decrypt both build their key through getKey, so output of one can be
 * reversed by the other when both get the same inMethod; neither reads the Context.
 */
package com.lanretix.market.util;

import android.content.Context;

import com.lanretix.market.exception.CriticalException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化用UtilityClass
 */
public class KEncrypt {

    /**
     * プロジェクト内のDES暗号鍵
     */
    private static final String ENCRYPT_PASSWORD = "ENCRYPT_PASSWORD_PLACEHOLDER";

    /** MD5暗号化指定 */
    public static final String ENCRYPT_METHOD_MD5 = "MD5";

    /** SHA-1暗号化指定 */
    public static final String ENCRYPT_METHOD_SHA1 = "SHA-1";

    /** SHA-256暗号化指定 */
    public static final String ENCRYPT_METHOD_SHA256 = "SHA-256";

    /** SHA-512暗号化指定 */
    public static final String ENCRYPT_METHOD_SHA512 = "SHA-512";

    /** DES暗号化指定 */
    public static final String ENCRYPT_METHOD_DES = "DES";

    /**
     * ハッシュ文字列取得
     *
     * <pre>
     * 指定された暗号化ロジックに従ったハッシュ文字列を生成する。
     * </pre>
     *
     * @param inME
     *            暗号化ロジック
     * @param inTarget
     *            入力文字列
     * @throws NoSuchAlgorithmException
     * @return ハッシュ文字列
     */
    public static String encrypt(final String inME, final String inTarget) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException for an algorithm name the platform lacks. getBytes()
        // uses the platform default charset, so the same text can hash differently where defaults
        // differ.
        final MessageDigest md = MessageDigest.getInstance(inME);
        md.update(inTarget.getBytes());

        return KEncrypt.hashByte2String(md.digest());
    }

    /**
     * ハッシュバイト文字列に変換
     *
     * <pre>
     * バイトデータに対して、２桁ずつ文字列に変換する。
     * </pre>
     *
     * @param inHash
     *            ハッシュ
     * @return 16進数に変換した文字列
     */
    private static String hashByte2String(final byte[] inHash) {
        // Each byte becomes exactly two hex digits, so a 16-byte MD5 digest yields 32 characters;
        // e.g. byte -1 masks to 255 and gives "ff", while byte 5 is below 0x10 and gets a leading
        // zero, giving "05".
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < inHash.length; i++) {
            if ((0xff & inHash[i]) < 0x10) {
                sb.append("0" + Integer.toHexString((0xFF & inHash[i])));
            } else {
                sb.append(Integer.toHexString(0xFF & inHash[i]));
            }
        }

        return sb.toString();
    }

    /**
     * 文字列暗号化
     *
     * @param context
     *            コンテキスト
     * @param inMethod
     *            暗号化ロジック
     * @param inStr
     *            暗号化文字列
     * @throws CriticalException
     *             暗号化処理で例外が発生した場合スローされる
     * @return 暗号文字列
     */
    public static byte[] encrypt(Context context, final String inMethod, final String inStr) throws CriticalException {
        try {
            // The key is rebuilt from the constant on every call, so encrypt and decrypt always
            // agree on it; inMethod must name a transformation that accepts a DES key.
            final SecretKey secretKey = getKey();

            // 暗号化の実行
            final Cipher ecipher = Cipher.getInstance(inMethod);
            ecipher.init(Cipher.ENCRYPT_MODE, secretKey);

            return ecipher.doFinal(inStr.getBytes());
        } catch (final Throwable e) {
            // Because Throwable is caught, any failure, from an unknown transformation to an
            // Error, reaches the caller only as CriticalException.
            throw new CriticalException(e);
        }
    }

    /**
     * 暗号化鍵生成
     */
    private static SecretKey getKey() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final MessageDigest md = MessageDigest.getInstance(ENCRYPT_METHOD_SHA256);
        // SHA-256 yields 32 bytes; only the first 8 become the DES key material.
        final byte[] digest = md.digest(ENCRYPT_PASSWORD.getBytes("UTF-8"));
        // DES用鍵生成
        return new SecretKeySpec(digest, 0, 8, ENCRYPT_METHOD_DES);
    }

    /**
     * 文字列復号
     *
     * @param context
     *            コンテキスト
     * @param inMethod
     *            暗号化ロジック
     * @param inCrypt
     *            暗号文字列
     * @return 復号文字列
     * @throws CriticalException
     */
    public static String decrypt(Context context, final String inMethod, final byte[] inCrypt) throws CriticalException {
        // Null or empty ciphertext returns null before any cipher is built.
        if (inCrypt == null || inCrypt.length == 0) {
            return null;
        }

        try {
            final SecretKey secretKey = getKey();

            // 復号化の実行
            final Cipher ecipher = Cipher.getInstance(inMethod);
            ecipher.init(Cipher.DECRYPT_MODE, secretKey);
            // Decoded with the platform default charset, matching the getBytes() call in encrypt.
            return new String(ecipher.doFinal(inCrypt));
        } catch (final Throwable e) {
            throw new CriticalException(e);
        }
    }

}
