/*
 * Web activity that shows an agreement page. After ActivityWeb's setup it inserts the agreement
 * layout at the front of web_group and loads the URL from the intent extra. A missing or empty URL
 * throws CriticalException. The header and tab visibility are opposite to each other, chosen by
 * is372().
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.util.KLog;

public class ActivityAgreement extends ActivityWeb {

	/**
	 * Intent extra key under which callers pass the URL to load.
	 */
	public static final String ID_AGREEMENT_URL = "AGREEMENT_URL";

	private static final String TAG = "ActivityAgreement";

	/*
	 * Override
	 */

	@Override
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
		KLog.funcIn(TAG, "onCreate");

		setActivityTitle(getString(R.string.mainmenu_help));

		super.onCreateSafety(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.agreement, null);

		ViewGroup parent = (ViewGroup)findViewById(R.id.web_group);
		// Index 0 places the agreement view before the other children of web_group.
		parent.addView(view, 0);

		// Load the URL passed by the intent
		Intent intent = getIntent();
		String urlStr = intent.getStringExtra(ID_AGREEMENT_URL);
		// Both a missing and an empty extra are rejected before the web view loads anything.
		if (urlStr == null || "".equals(urlStr)) {
			throw new CriticalException();
		}
		enableWebkit(urlStr);

		KLog.funcOut(TAG, "onCreate");
	}

	@Override
	protected void onResumeSafety() throws AppException {
		super.onResumeSafety();
	}

	protected int getHeaderVisibility() {
		// The header is visible when is372() is true, and the tab uses the reverse rule below.
		return is372() ? View.VISIBLE : View.GONE;
	}
	
	protected int getTabVisibility() {
		return is372() ? View.GONE : View.VISIBLE;
	}
}
