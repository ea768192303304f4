/*
 * Describes a plain GET request for an image. The connect URI is exactly the URL handed to the
 * constructor, and the request has no body, headers or query parameters. Both core methods
 * delegate to the ordinary getters, which return null, so every parameter map a caller asks for is
 * null.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;

import java.util.Map;

/**
 * 画像取得用電文
 */
public class TelegramGetImage extends TelegramCore
{
	/**
	 * Full URL to fetch. If the constructor receives null, it stays null and getHttpConnectUri
	 * then returns null.
	 */
	private String url = null;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public TelegramGetImage(Context context, String url)
	{
		// The context argument is not kept; only the URL is stored.
		this.url = url;
	}

    /**
     * 電文共通のリクエスト用パラメータを取得
     * @return リクエスト用パラメータ
     * @param context
     * @throws CriticalException
     */
    @Override
    public Map<String, String> getHttpRequestParamCore( Context context ) throws CriticalException
    {
        return getHttpRequestParam( context );
    }

	@Override
	public String getHttpRequestBody( Context context ) throws AppException
	{
		return null;
	}

	@Override
	public HTTP_METHOD getHttpMethod()
	{
		return HTTP_METHOD.GET;
	}

	@Override
	public String getHttpConnectUri( Context context )
	{
		return url;
	}

	@Override
	public Map<String, String> getHttpRequestParam(Context context) throws CriticalException
	{
		return null;
	}

    /**
     * 電文共通のリクエスト用パラメータ配列を取得
     * @return リクエスト用パラメータ配列
     * @param context
     * @throws CriticalException
     */
    @Override
    public Map<String, String[]> getHttpRequestParamCoreArray( Context context ) throws CriticalException
    {
        return getHttpRequestParamArray( context );
    }

	@Override
	public Map<String, String[]> getHttpRequestParamArray(Context context) throws CriticalException
	{
		return null;
	}

	@Override
	public Map<String, String> getHttpRequestHeaderCore( Context context )
	{
		return null;
	}
}
