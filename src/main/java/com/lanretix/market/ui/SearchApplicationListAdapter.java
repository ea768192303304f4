/*
 * Application list adapter that also stores a LogicType, set by setAdapterType and returned by
 * getAdapterType.
 */
package com.lanretix.market.ui;

import android.content.Context;

import com.lanretix.market.logic.LogicType;

public class SearchApplicationListAdapter extends ApplicationListAdapter
{
	private LogicType adapterType = null;
	
	public SearchApplicationListAdapter(Context context)
	{
		super(context);
	}
	
	public void setAdapterType(LogicType appSearch)
	{
		adapterType = appSearch;
	} // setAdapterType()
	
	public LogicType getAdapterType()
	{
		return adapterType;
	} // getAdapterType()
	
}
