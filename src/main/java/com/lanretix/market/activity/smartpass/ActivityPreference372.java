/*
 * Settings screen that uses the preference_372 layout and the preference title, starts a timing
 * log and runs init from onCreateSafety. It shows the 372 header after each inherited resume and
 * each configuration change.
 */
package com.lanretix.market.activity.smartpass;

import android.os.Bundle;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityPreference;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.util.KLog;

public class ActivityPreference372 extends ActivityPreference {

	@Override
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        setContentView(R.layout.preference_372);

        // The timer starts after the layout is set, so inflating it is not part of the timed span.
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger("アプリ設定画面表示");
        this.setActivityTitle(this.getString(R.string.mainmenu_preference));
        init();
		
	}
	
	@Override
	protected void onResumeSafety() throws AppException {
		super.onResumeSafety();
		changeHeaderLabel(R.drawable.header_label_setting_372);
	}

	@Override
	public void onConfigurationChangedAfterMain() {
		super.onConfigurationChangedAfterMain();
		// Applied after super so this label is the last one set.
		changeHeaderLabel(R.drawable.header_label_setting_372);
	}

	@Override
	public boolean is372() {
		return true;
	}
}
