/*
 * Detail screen that loads the detail_372 layout, runs the shared initOnCreate and switches both
 * price-label managers into their 372 mode. On each resume it shows the 372 header before
 * processOnResume. Configuration changes re-apply the same header after the inherited handling,
 * and is372 reports true.
 */
package com.lanretix.market.activity.smartpass;

import android.os.Bundle;
import android.view.View;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityDetail;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.util.KLog;

public class ActivityDetail372 extends ActivityDetail implements View.OnClickListener, LogicCallback {

    /**
     * ログ用<br>
     */
    private static final String TAG = "ActivityDetail";

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        KLog.funcIn(TAG, "onCreate");
        
        setContentView(R.layout.detail_372);
        
		initOnCreate();
		
		// Either manager may be null after initOnCreate, so each is switched only if present.
		if (priceLabelManager != null) {
			priceLabelManager.set372();
		}
		
		if (priceLabelManagerForRecommend != null) {
			priceLabelManagerForRecommend.set372();
		}
        
        KLog.funcOut(TAG, "onCreate");
    }
    
    @Override
    protected void onResumeSafety() throws AppException {
        KLog.funcIn(TAG, "onResumeSafety");
        
        changeHeaderLabel(R.drawable.header_label_details_372);
        
        processOnResume();
        
        KLog.funcOut(TAG, "onResumeSafety");
    }

    @Override
	protected void onPauseSafety() throws AppException {
    	super.onPauseSafety();
    }
    
    @Override
	protected void onStopSafety() {
		KLog.funcIn(TAG, "onStopSafety");

		super.onStopSafety();
		
		KLog.funcOut(TAG, "onStopSafety");
	}

    @Override
	public void onConfigurationChangedAfterMain() {
		super.onConfigurationChangedAfterMain();
		// Applied after super so it is the last header label set.
		changeHeaderLabel(R.drawable.header_label_details_372);
	}

	@Override
	public boolean is372() {
		return true;
	}
}
