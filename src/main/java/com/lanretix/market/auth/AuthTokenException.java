/*
 * Checked exception that carries an error type from the constants below, plus detail for that
 * type: a code and message, a UI intent, a permission name or a wrapped cause. Each constructor
 * sets only its own fields, and the getters return 0 or null for the others.
 */
package com.lanretix.market.auth;

import android.content.Intent;

import com.lanretix.market.exception.RuntimePermissionException;

/**
 * 認証エラー
 */
public class AuthTokenException extends Exception {
	private static final long serialVersionUID = 6315056122512902282L;

	/**
     * 認証アプリがインストールされていない時のエラー
     */
	public final static int ERROR_NO_AUTHENTICATOR = 1;

	/**
     * auoneアカウントが設定されていない時のエラー.
     */
	public final static int ERROR_NO_ACCOUNT = 2;

	/**
     * AccessToken / AccessTokenSecretの取得エラー.
     */
	public final static int ERROR_CAN_NOT_GET_TOKEN = 3;

    /**
     * Intentが戻ってきた時のエラー.
     */
	public final static int ERROR_INTENT = 4;

    /**
     * その他の例外が発生した時のエラー.
     */
	public final static int ERROR_OTHER_EXCEPTION = 5;

	/**
     * パーミッションが許可されていない時のエラー
     */
	public final static int ERROR_NOT_GRANT_PERMISSION = 6;

	// エラーの種別
	private final int mErrorType;

	private int mErrorCode = 0;

	private String mErrorMessage = null;

	private Intent mIntent = null;

	private Exception mException = null;

	public AuthTokenException(int type, int errorCode, String errorMessage) {
		mErrorType = type;
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public AuthTokenException(Intent intent) {
		mErrorType = ERROR_INTENT;
		mIntent = intent;
	}

	/**
	 * The permission name is kept as the error message. The RuntimePermissionException itself is
	 * not stored, so getException returns null.
	 */
	public AuthTokenException(RuntimePermissionException e, String permission) {
		mErrorType = ERROR_NOT_GRANT_PERMISSION;
		mErrorMessage = permission;
	}

	/**
	 * Wraps any other failure; getErrorCode stays 0 and getErrorMessage stays null.
	 */
	public AuthTokenException(Exception e) {
		mErrorType = ERROR_OTHER_EXCEPTION;
		mException = e;
	}

	public int getErrorType() {
		return mErrorType;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public Intent getIntent() {
		return mIntent;
	}

	public Exception getException() {
		return mException;
	}
}
