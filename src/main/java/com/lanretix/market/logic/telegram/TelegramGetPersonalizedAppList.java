/*
 * Builds the GET request for the download ranking app list. Referer, ranking type and status ID
 * are each copied from the caller's parameters under the same name, but only if the key exists, so
 * unset ones are left off the query. The URI is the initial base URL resource plus the
 * personalized-list path.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

/**
 * ダウンロードランキングアプリ一覧を取得する電文
 */
public class TelegramGetPersonalizedAppList extends TelegramGetMethod
{

	/** カテゴリ指定キー(ランキング種別) */
	public static final String KEY_RANKING_TYPE	= "ranking_type";
	/** カテゴリ指定値-週間ランキング */
	public static final String RANKING_TYPE_WEEKLY	 = "2";
	/** カテゴリ指定値-月間ランキング */
	public static final String RANKING_TYPE_MONTHLY	 = "3";

	/** カテゴリ指定キー(リファラ情報) */
	public static final String KEY_REFERER		= "referer";

	/** ステータスID */
	public static final String KEY_STATUS_ID	= "status_id";

	/**
	 * コンストラクタ
	 * @param context
	 * @param in_param
	 */
	public TelegramGetPersonalizedAppList( Context context, LogicParameter in_param )
	{
		super( context, in_param );
	}

	@Override
	public Map<String, String> getHttpRequestParam( Context context ) throws CriticalException
	{
		Map<String, String> params = super.getHttpRequestParam( context );
		if ( params != null)
		{
			// containsKey checks presence only; a key stored with a null value still reaches put,
			// which the ConcurrentHashMap rejects.
			if ( param.containsKey( KEY_REFERER ) )
			{
				params.put( KEY_REFERER, (String)param.get( KEY_REFERER ) );
			}

			// The ranking type is passed through as given; for example, RANKING_TYPE_WEEKLY sends
			// ranking_type=2 and RANKING_TYPE_MONTHLY sends 3.
			if ( param.containsKey( KEY_RANKING_TYPE ) )
			{
				params.put( KEY_RANKING_TYPE, (String)param.get( KEY_RANKING_TYPE ) );
			}

			if ( param.containsKey( KEY_STATUS_ID ) )
			{
				params.put( KEY_STATUS_ID, (String)param.get( KEY_STATUS_ID ) );
			}
		}
		return params;
	}

	@Override
	public String getHttpConnectUri( Context context )
	{
		String url = new StringBuffer()
				.append( context.getString( R.string.net_baseurl_initial ) )
				.append( context.getString( R.string.net_getPersonalizedAppList ) )
				.toString();
		return url;
	}
}
