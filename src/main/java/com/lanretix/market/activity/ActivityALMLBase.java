/*
 * Base activity for this group of screens. On creation it initializes static info and turns
 * logging on or off according to whether the app is debuggable. Whenever a layout resource is set,
 * it hides the shared header and tab views. It also supplies the ALML dialog manager and makes
 * two-step certification silent.
 */
package com.lanretix.market.activity;

import android.os.Bundle;
import android.view.View;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;

abstract public class ActivityALMLBase extends ActivityCore {

	/*
	 * Lifecycle
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Log output switching(initialization)
		KStaticInfo.initialize(this);
		KLog.isLoggable = KStaticInfo.isDebuggable();
	}

	private void initializeLayout() {
		final View commonHeader = findViewById(R.id.main_action_header);
		final View commonTab = findViewById(R.id.main_tab_buttons);
		if (commonHeader != null) {
			commonHeader.setVisibility(View.GONE);
			commonTab.setVisibility(View.GONE);
		}
	}

	public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);
		// This runs after super.setContentView, so the header and tab are looked up in the newly
		// inflated layout; only this int overload hides them.
		initializeLayout();
	}

	@Override
	protected DialogManagerBase getDialogManagerInstance() {
		return DialogALMLManager.getInstance();
	}
	
	/**
	 * Two-step certification runs silently here.
	 * 
	 * @return Always true
	 */
	@Override
	protected boolean isTwoStepCertificationSilent() {
		return true;
	}
}
