/*
 * Shows the cooling-off page by inflating the coolingoff layout into the web_group container and
 * loading the URL passed under COOLINGOFF_URL. A null or empty URL throws CriticalException before
 * anything loads. Header and tab bar visibility are chosen by is372.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.util.KLog;

//----------------------------------------------------------------------------
/**
 * クーリングオフ画面の表示
 */
//----------------------------------------------------------------------------
public class ActivityCoolingoff extends ActivityWeb {
	private static final String TAG = "ActivityCoolingoff";
	public static final String ID_COOLINGOFF_URL = "COOLINGOFF_URL";
	
    @Override
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException
	{
		KLog.funcIn(TAG, "onCreate");

		setActivityTitle(getString(R.string.mainmenu_help));
		
		super.onCreateSafety(savedInstanceState);

		// Viewを生成
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = inflater.inflate(R.layout.coolingoff, null);

		// Viewを画面へ貼り付け
		ViewGroup view = (ViewGroup)findViewById(R.id.web_group);
		// Index 0 places the inflated view before any children that web_group already holds.
		view.addView(myView, 0);
		
		// ActivityMarketからURLを取得
		String targetUrl = getIntent().getStringExtra(ActivityCoolingoff.ID_COOLINGOFF_URL);
		
		if (targetUrl == null || "".equals(targetUrl)) {
			throw new CriticalException();
		}
		
		// コンテンツ表示
		enableWebkit (targetUrl);
		
		KLog.funcOut(TAG, "onCreate");
	}

	@Override
	protected int getHeaderVisibility() {
		// Exactly one of the two bars is visible: the header when is372 is true, the tab bar
		// otherwise.
		return is372() ? View.VISIBLE : View.GONE;
	}

	@Override
	protected int getTabVisibility() {
		return is372() ? View.GONE : View.VISIBLE;
	}
}
