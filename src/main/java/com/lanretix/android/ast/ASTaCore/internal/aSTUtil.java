/*
 * Maps integer result codes to aSTCoreResult constants by comparing against each constant's
 * getCode() in a fixed chain, with overloads that supply a fallback for codes no constant has.
 * Also checks whether a byte array survives a UTF-8 decode and re-encode unchanged, logging its
 * text and hex form when it does not.
 */
package com.lanretix.android.ast.ASTaCore.internal;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

class aSTUtil {

    /**
     * The first matching constant in this order wins, so if two constants ever shared a code the
     * earlier one would be returned; any value matching none yields null.
     */
    public static aSTCoreResult getAstCoreResult(int v) {

        if (aSTCoreResult.OK.getCode() == v) {
            return aSTCoreResult.OK;
        } else if (aSTCoreResult.APPLICATION_NOT_FOUND.getCode() == v) {
            return aSTCoreResult.APPLICATION_NOT_FOUND;
        } else if (aSTCoreResult.NOT_AUTHORIZED.getCode() == v) {
            return aSTCoreResult.NOT_AUTHORIZED;
        } else if (aSTCoreResult.INVALID_ARGUMENT.getCode() == v) {
            return aSTCoreResult.INVALID_ARGUMENT;
        } else if (aSTCoreResult.ILLEGAL_FUNCTION_CALL.getCode() == v) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;
        } else if (aSTCoreResult.NO_PERMISSION.getCode() == v) {
            return aSTCoreResult.NO_PERMISSION;
        } else if (aSTCoreResult.BUSY.getCode() == v) {
            return aSTCoreResult.BUSY;
        } else if (aSTCoreResult.INTERNAL_ERROR.getCode() == v) {
            return aSTCoreResult.INTERNAL_ERROR;
        } else if (aSTCoreResult.SECURITY_EXCEPTION1.getCode() == v) {
            return aSTCoreResult.SECURITY_EXCEPTION1;
        } else if (aSTCoreResult.SECURITY_EXCEPTION2.getCode() == v) {
            return aSTCoreResult.SECURITY_EXCEPTION2;
        } else if (aSTCoreResult.NETWORK_TIMEOUT.getCode() == v) {
            return aSTCoreResult.NETWORK_TIMEOUT;
        } else if (aSTCoreResult.NETWORK_LOGIN_ERROR.getCode() == v) {
            return aSTCoreResult.NETWORK_LOGIN_ERROR;
        } else if (aSTCoreResult.NOT_REACHABLE.getCode() == v) {
            return aSTCoreResult.NOT_REACHABLE;
        } else if (aSTCoreResult.CANCEL.getCode() == v) {
            return aSTCoreResult.CANCEL;
        } else if (aSTCoreResult.PASSWORD_UNSETTING.getCode() == v) {
            return aSTCoreResult.PASSWORD_UNSETTING;
        } else if (aSTCoreResult.UNKNOWN_ERROR.getCode() == v) {
            return aSTCoreResult.UNKNOWN_ERROR;
        } else if (aSTCoreResult.MOBILE_NETWORK_NOT_FOUND.getCode() == v) {
            return aSTCoreResult.MOBILE_NETWORK_NOT_FOUND;
        } else if (aSTCoreResult.CANT_LOAD_LIBRARY.getCode() == v) {
            return aSTCoreResult.CANT_LOAD_LIBRARY;
        } else if (aSTCoreResult.NOW_LOGGING.getCode() == v) {
            return aSTCoreResult.NOW_LOGGING;
        } else if (aSTCoreResult.CHANGE_PARENTS.getCode() == v) {
            return aSTCoreResult.CHANGE_PARENTS;
        } else if (aSTCoreResult.REQUEST_ERROR.getCode() == v) {
            return aSTCoreResult.REQUEST_ERROR;
        } else if (aSTCoreResult.INVALID_STRING1.getCode() == v) {
            return aSTCoreResult.INVALID_STRING1;
        } else if (aSTCoreResult.INVALID_STRING2.getCode() == v) {
            return aSTCoreResult.INVALID_STRING2;
        } else if (aSTCoreResult.NO_LOGIN_INFO.getCode() == v) {
            return aSTCoreResult.NO_LOGIN_INFO;
        } else if (aSTCoreResult.SERVICE_MISMATCH.getCode() == v) {
            return aSTCoreResult.SERVICE_MISMATCH;
        } else {
            return null;
        }
    }

    /**
     * Unknown codes return dv as given, which may itself be null.
     */
    public static aSTCoreResult getAstCoreResult(int v, aSTCoreResult dv) {

        aSTCoreResult ret = getAstCoreResult(v);
        if (ret != null) {
            return ret;
        } else {
            return dv;
        }
    }

	/**
	 * Known codes ignore sv and msg; an unknown one, e.g. a provider code with no constant,
	 * becomes a new aSTCoreResult carrying v, sv and msg.
	 */
	public static aSTCoreResult getAstCoreResult(int v, int sv, String msg) {

		aSTCoreResult ret = getAstCoreResult(v);
		if (ret != null) {
			return ret;
		} else {
			return new aSTCoreResult(v, sv, msg);
		}
	}

    /**
     * Each byte is printed as two uppercase hex digits with no separator, so {0x0A, (byte) 0xFF}
     * gives "0AFF"; the decoded text, with replacement characters, is logged before the hex.
     */
    private static void dumpBytes(byte[] bytes) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X",b));
        }
        aLog.e("aST", "Invalid UTF8: " + new String(bytes, "UTF8"));
        aLog.e("aST", "Invalid bytes: " + sb.toString());
    }

    /**
     * Decoding replaces malformed sequences, so the re-encoded bytes differ from the input
     * whenever it is not valid UTF-8; a lone 0xFF decodes to U+FFFD and re-encodes as EF BF BD,
     * three bytes instead of one, and the dump is logged.
     */
    private static boolean isUTF8(byte[] bytes) {
        try {
            byte[] s = (new String(bytes, "UTF8")).getBytes("UTF8");
            boolean cmp = Arrays.equals(s, bytes);
            if (!cmp) {
                dumpBytes(bytes);
            }
            return cmp;
        }catch(UnsupportedEncodingException ex){
            return true;
        }
    }
}
