/*
 * Radio button that keeps the context it was built with and overrides setChecked as a hook that
 * currently passes straight through to RadioButton.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class ControlClickRadioButton extends RadioButton {
	private Context mContext = null;
	
	public ControlClickRadioButton(Context context) {
		super(context);
		mContext = context;
	}

	public ControlClickRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ControlClickRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * Every check change, from the user or from code, passes through here.
	 */
	@Override
	public void setChecked(boolean checked) {
		// 必要があれば、ここで、アクションに応じた処理を行う。
		super.setChecked(checked);
	}
}
