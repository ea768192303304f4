package com.lanretix.android.ast.ASTaCore;

import java.util.Date;

/**
 * Mutable holder for one login's CPID, login date, token type and cache flag. Nothing is
 * validated, so the object fields start null and isCached starts false.
 */
public class aSTAuthTokenInfo {
	/**
	 * CPID<br/>
	 */
	private String CPID;
	/**
	 * ログイン日時<br/>
	 */
	private Date LoginDate;
	/**
	 * 認証トークンタイプ<br/>
	 */
	private String AuthTokenType;
	/**
	 * キャッシュからのログインならtrue<br/>
	 */
	private boolean isCached;

	/**
	 * CPIDを取得する<br/>
	 * @return CPID
	 */
	public String getCPID() {
		return this.CPID;
	}
	/**
	 * CPIDを変更する<br/>
	 * @param cpid CPID
	 */
	public void setCPID(String cpid) {
		this.CPID=cpid;
	}
	/**
	 * ログイン日時を取得する<br/>
	 * @return ログイン日時
	 */
	public Date getLoginDate() {
		return this.LoginDate;
	}
	/**
	 * ログイン日時を変更する
	 * @param loginDate ログイン日時
	 */
	public void setLoginDate(Date loginDate) {
		// The Date reference is stored as given. Later changes to the caller's object show through
		// getLoginDate().
		this.LoginDate=loginDate;
	}
	/**
	 * 認証トークンタイプを取得する<br/>
	 * @return 認証トークンタイプ
	 */
	public String getAuthTokenType() {
		return this.AuthTokenType;
	}
	/**
	 * 認証トークンタイプを変更する<br/>
	 * @param authTokenType 認証トークンタイプ
	 */
	public void setAuthTokenType(String authTokenType) {
		this.AuthTokenType=authTokenType;
	}
	/**
	 * キャッシュからのログインかを返す<br/>
	 * @return キャッシュからのログインかを返す
	 */
	public boolean isCached() {
		return this.isCached;
	}
	/**
	 * キャッシュからのログインかを設定する<br/>
	 * @param b キャッシュからのログイン
	 */
	public void setCache(boolean b) {
		this.isCached=b;
	}
}
