/*
 * Encrypts and decrypts a CPKEY with AES, using a key that is the MD5 digest of a prefix string
 * joined to a device-derived string made from Build.PRODUCT, an optional IMSI and COMMON_KEY.
 * encrypt picks one of four HEADER prefixes to record which variant was used: default or AST
 * prefix, each with or without IMSI. decrypt reads that prefix back to rebuild the matching key.
 * Keys starting with "X:" are split by colons in encrypt to get the plaintext and AST material;
 * any other key is encrypted whole.
 */
package com.lanretix.market.auth;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * CPKEYを暗号化・復号化する為のユーティリティ.
 */
public final class aSTKDDISecureUtil {

	/**
	 * 暗号化を行う.
	 * @param context Context
	 * @param cpKey Key
	 * @param needAST ASTKEY採用の場合はtrue、それ以外はfalse
	 * @return 暗号化された文字列
	 */
	public static String encrypt(final Context context, final String cpKey, final boolean needAST) {
		// Uses the IMSI by default.
		return encrypt(context, cpKey, needAST, true);
	}

	/**
	 * 暗号化を行う.
	 * @param context Context
	 * @param cpKey Key
	 * @param needAST ASTKEY採用の場合はtrue、それ以外はfalse
	 * @param needIMSI IMSI採用の場合はtrue、それ以外はfalse
	 * @return 暗号化された文字列
	 */
	public static String encrypt(final Context context, final String cpKey, final boolean needAST,
			final boolean needIMSI) {
		
		// Null context or key gives null rather than an exception.
		if (null == context || null == cpKey) {
			return null;
		}

		String plainText = null;
		String md5Key = null;
		if (cpKey.startsWith(EXP_HEADER)) {
			// 新パターンCPKEY
			String[] splitCpKey = cpKey.split(EXP_KEYS);
			// For example "X:a:b:c" splits into four parts, so the check passes; the plaintext is
			// "c", and md5Key is "b" when needAST is true or "a" when it is false.
			if (splitCpKey.length != NUM_CPKEY + 1) {
				// なんか不正
				return null;
			}
			plainText = splitCpKey[NUM_CPKEY];
			if (needAST) {
				md5Key = splitCpKey[NUM_CPKEYX];
			} else {
				md5Key = splitCpKey[NUM_CPKEYY];
			}
		} else {
			// 旧パターンCPKEY
			plainText = cpKey;
		}

		String androidID = "android_id";
		String pduct = Build.PRODUCT;
		// The IMSI stays empty when it is not wanted, when getSubscriberId throws or when it
		// returns null; an empty IMSI then selects a non-IMSI header.
		String imsi = "";
		if (needIMSI) {
			final String retimsi = "";
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				imsi = tm.getSubscriberId();
			} catch (Exception e) {
				imsi = retimsi;
			}
			if (null == imsi) {
				imsi = retimsi;
			}
		}
		
		String defaultAddiVal = COMMON_KEY;
		
		// key is built while defaultAddiVal still holds COMMON_KEY, so key always ends with
		// COMMON_KEY and md5Key only replaces the leading prefix in arkey.
		String key = androidID + pduct + imsi + defaultAddiVal;
		String head = null;
		
		if (null != md5Key) {
			defaultAddiVal = md5Key;
		}
		
		// No md5Key gives type 0 or 1 and an md5Key gives 2 or 3, with the higher index when an
		// IMSI is present; decrypt uses the same index to choose the IMSI and prefix.
		int type = KEY_DEFAULT;
		if (null == md5Key) {
			type = "".equals(imsi) ? KEY_DEFAULT : KEY_DEFAULT_IMSI;
		} else {
			type = "".equals(imsi) ? KEY_ASTKEY : KEY_ASTKEY_IMSI;
		}
		
		try {
			head = HEADER[type];
			final MessageDigest md = MessageDigest.getInstance(HASH_MD5);
			String arkey = defaultAddiVal + key;
			md.update(arkey.getBytes());

			// The 16-byte MD5 digest serves directly as the AES key bytes.
			SecretKeySpec skeySpec = new SecretKeySpec(md.digest(), ENCODE_AES);
			Cipher cipher = Cipher.getInstance(ENCODE_AES);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(plainText.getBytes());
			String encode64 = Base64.encodeToString(encrypted,
					Base64.NO_PADDING
					| Base64.NO_WRAP
					| Base64.URL_SAFE);
			// The output is the header followed by URL-safe Base64 with no padding and no line
			// breaks, the same flags decrypt decodes with.
			return head + encode64;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 復号を行う.
	 * @param context Context
	 * @param cpId CPID
	 * @param cpKey 暗号化されたKey
	 * @param astKey ASTKEY
	 * @return 復号された文字列
	 */
	public static String decrypt(final Context context, final String cpId, final String cpKey,
			final String astKey) {
		
		if (null == context || null == cpKey) {
			return null;
		}
		String astKeyFromServer = null;
		byte[] decodedMessage = null;
		
		String androidID = "android_id";
		String pduct = Build.PRODUCT;
		String imsi = "";
		
		// 対象のヘッダーが存在するか確認
		int type = -1; 
		// The first header that matches wins; no prefix in HEADER starts another one, so only one
		// can match, and it is stripped before decoding.
		for (int i = 0; i < HEADER.length; i++) {
			if (cpKey.startsWith(HEADER[i])) {
				type = i;
				String notheadCpKey = cpKey.replaceAll("^" + HEADER[i], "");
				try {
					decodedMessage = Base64.decode(notheadCpKey.getBytes(), 
							Base64.NO_PADDING
							| Base64.NO_WRAP
							| Base64.URL_SAFE);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				break;
			}
		}
		
		if (type < 0) {
			// 対象のヘッダーが存在しない
			return null;
		}

		// IMSI有無で実際の処理でのIMSIを決定する
		if (KEY_DEFAULT_IMSI == type || KEY_ASTKEY_IMSI == type) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				imsi = tm.getSubscriberId();
				if (null == imsi) {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
		
		// 固定文字列の追加
		String defaultAddiVal = COMMON_KEY;
		String key = androidID + pduct + imsi + defaultAddiVal;
		
		// Default types use COMMON_KEY as the prefix; AST types use the lowercase hex MD5 of
		// astKey + cpId, where 16 digest bytes become 32 hex characters.
		if (KEY_DEFAULT == type || KEY_DEFAULT_IMSI == type) {
			astKeyFromServer = COMMON_KEY;
		} else if (null != cpId && null != astKey) {
			try {
				MessageDigest md = MessageDigest.getInstance(HASH_MD5);
				md.update((astKey + cpId).getBytes());
				byte messageDigest[] = md.digest();
				StringBuilder hexString = new StringBuilder("");
				for (byte aMessageDigest : messageDigest) {
					hexString.append(String.format("%02x", aMessageDigest));
				}
				astKeyFromServer = hexString.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Reached for an AST header when cpId or astKey is null or the digest failed.
		if (null == astKeyFromServer) {
			return null;
		}

		try {
			final MessageDigest md = MessageDigest.getInstance(HASH_MD5);
			String arkey = astKeyFromServer + key;
			md.update(arkey.getBytes());
			SecretKeySpec skey = new SecretKeySpec(md.digest(), ENCODE_AES);
			Cipher cipher = Cipher.getInstance(ENCODE_AES);
			cipher.init(Cipher.DECRYPT_MODE, skey);

			byte[] decrypted = cipher.doFinal(decodedMessage);
			// Bytes are turned into a String with the platform default charset, matching
			// getBytes() in encrypt.
			return new String(decrypted);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static final String COMMON_KEY = "COMMON_KEY_PLACEHOLDER";
	private static final String EXP_HEADER = "X:";
	private static final String HASH_MD5 = "MD5";
	private static final String EXP_KEYS = ":";
	private static final String ENCODE_AES = "AES";
	private static final int NUM_CPKEY = 3;
	private static final int NUM_CPKEYX = 2;
	private static final int NUM_CPKEYY = 1;
	/**
	 * Each HEADER index equals the type constant below it, 0 to 3.
	 */
	private static final String[] HEADER = new String[] {"A:", "AX:", "E:", "EX:"};
	private static final int KEY_DEFAULT = 0;
	private static final int KEY_DEFAULT_IMSI = 1;
	private static final int KEY_ASTKEY = 2;
	private static final int KEY_ASTKEY_IMSI = 3;
}
