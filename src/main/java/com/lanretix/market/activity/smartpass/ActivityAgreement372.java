/*
 * Agreement screen that keeps all inherited behaviour and sets the 372 header image after each
 * resume and each configuration change; is372 reports true to any caller.
 */
package com.lanretix.market.activity.smartpass;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityAgreement;
import com.lanretix.market.exception.AppException;

public class ActivityAgreement372 extends ActivityAgreement {

	@Override
    protected void onResumeSafety() throws AppException {
        
    	///////////////////////////
		// 親クラス
		///////////////////////////
		super.onResumeSafety();
		
		///////////////////////////
		// ヘッダ表示
		///////////////////////////
		changeHeaderLabel(R.drawable.header_label_details_372);
    }

	@Override
	public void onConfigurationChangedAfterMain() {
		super.onConfigurationChangedAfterMain();
		// Applied after super so this label is the last header set.
		changeHeaderLabel(R.drawable.header_label_details_372);
	}

	@Override
	public boolean is372() {
		return true;
	}
}
