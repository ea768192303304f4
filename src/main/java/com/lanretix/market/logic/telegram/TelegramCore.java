package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

/**
 * すべてのテレグラム共通のメソッドを定義します。
 *
 *
 */
public abstract class TelegramCore {
	/**
	 * The only two methods a telegram can report from getHttpMethod().
	 */
	enum HTTP_METHOD {
		GET,
		POST
	}

	/**
	 * Starts empty. getResponseHeaders returns this same instance, so callers read and change the
	 * stored headers directly.
	 */
	private LogicParameter responseHeaders = new LogicParameter();

	/**
	 * リクエスト時に使用するHTTPヘッダを返します。
	 *
	 * @param context
	 * @return HTTPヘッダセット。無い場合はnull。
	 * @throws AppException
	 */
	public abstract Map<String, String> getHttpRequestHeaderCore(Context context)
			throws AppException;

	/**
	 * リクエスト時のHTTP URIを返します。
	 *
	 * @param context
	 * @return
	 */
	public abstract String getHttpConnectUri(Context context);

	/**
	 * リクエスト時のHTTPメソッドを返します。
	 *
	 * @return
	 */
	public abstract HTTP_METHOD getHttpMethod();

	/**
	 * リクエスト時に使用するパラメータセットを取得します。
	 *
	 * @param context
	 * @return パラメータセット
	 * @throws CriticalException
	 */
	public abstract Map<String, String> getHttpRequestParamCore(Context context)
			throws CriticalException;

	/**
	 * リクエスト時に使用するパラメータセットを取得します。
	 *
	 * @param context
	 * @return パラメータセット
	 * @throws CriticalException
	 */
	public abstract Map<String, String[]> getHttpRequestParamCoreArray(Context context)
			throws CriticalException;

	/**
	 * リクエスト時に使用するHTTPボディを返します。
	 *
	 * @param context
	 * @return
	 */
	public abstract String getHttpRequestBody(Context context) throws AppException;

	/**
	 *  リクエスト時に使用する項目を取得します。
	 *  ・プロトコルやデバイス情報等の共通項目
	 *
	 * @param context Context
	 * @return 拡張ヘッダーセット
	 * @throws CriticalException すべてのモジュールは共通の例外
	 */
	public abstract Map<String, String> getHttpRequestParam(Context context) throws CriticalException;

	/**
	 * リクエスト時に使用する配列型のパラメータセットを取得します。
	 *
	 * @param context Context
	 * @return パラメータセット
	 * @throws CriticalException
	 */
	public abstract Map<String, String[]> getHttpRequestParamArray(Context context) throws CriticalException;

	/**
	 * ソケットのタイムアウト時間を返します。（ミリ秒）
	 *
	 * @return
	 */
	public int getSocketTimeout() {
		// 30 * 1000 ms is 30 seconds. A subclass overrides this method to use a different timeout.
		return 30 * 1000;
	}

	/**
	 * レスポンスヘッダ情報
	 *
	 * @return response header
	 */
	public LogicParameter getResponseHeaders() {
		return this.responseHeaders;
	}

}
