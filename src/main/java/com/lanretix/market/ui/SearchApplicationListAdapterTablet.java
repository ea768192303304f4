/*
 * Tablet application list adapter that stores a LogicType; SearchAppListManagerTablet tags one
 * instance per search group and looks each up by that type through the merge adapter.
 */
package com.lanretix.market.ui;

import android.content.Context;

import com.lanretix.market.logic.LogicType;

/**
 * 検索アプリ一覧用Adapter
 */
public class SearchApplicationListAdapterTablet extends ApplicationListAdapterTablet
{
	/** アダプタ種別を保持する変数 */
	private LogicType adapterType = null;
	
	public SearchApplicationListAdapterTablet(Context context)
	{
		super(context, false);
	}
	
	/**
	 * Adapter種別を設定する
	 * 
	 * @param appSearch Adapter種別
	 */
	public void setAdapterType(LogicType appSearch)
	{
		adapterType = appSearch;
	} // setAdapterType()
	
	/**
	 * Adapter種別を取得する
	 * 
	 * @return アダプタ種別
	 */
	public LogicType getAdapterType()
	{
		return adapterType;
	} // getAdapterType()
	
}
