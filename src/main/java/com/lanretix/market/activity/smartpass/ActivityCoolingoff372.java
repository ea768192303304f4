/*
 * Cooling-off screen that keeps the inherited behaviour and puts the 372 header image in place
 * after each resume and each configuration change; is372 reports true to any caller.
 */
package com.lanretix.market.activity.smartpass;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityCoolingoff;
import com.lanretix.market.exception.AppException;

public class ActivityCoolingoff372 extends ActivityCoolingoff {
	
	/**
	 * レジュームのメイン処理を行う<br>
	 * @throws AppException
	 * @see android.app.Activity#onResume()
	 */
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
		// Applied after super, so this label wins over anything the inherited handling set.
		changeHeaderLabel(R.drawable.header_label_details_372);
	}

	@Override
	public boolean is372() {
		return true;
	}
	
}
