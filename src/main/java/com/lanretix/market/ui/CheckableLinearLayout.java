package com.lanretix.market.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements
		Checkable {

	// xml設定時のAttribute名
	private static final String ATTRIBUTE_CHECKABLE_VIEW_ID = "checkable_view_id";

	// checkbox 格納用
	private Checkable checkable = null;
	// ラジオボタンID
	private int checkableViewId;

	/**
	 * CheckableLinearLayout コンストラクタ
	 * 
	 * @param context
	 *            : Context
	 * @param attrs
	 *            : AttributeSet
	 */
	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read with no namespace, so the layout XML must write checkable_view_id without a prefix.
		// The value is 0 when the attribute is absent.
		checkableViewId = attrs.getAttributeResourceValue(null, ATTRIBUTE_CHECKABLE_VIEW_ID, 0);
	}// コンストラクタ end

	/*
	 * （非 Javadoc）
	 * 
	 * @see android.widget.Checkable#isChecked()
	 */
	@Override
	public boolean isChecked() {
		boolean result = false;
		// Returns false while no Checkable child with that ID has been found.
		if (getCheckableView() != null) {
			result = checkable.isChecked();
		}// if end
		return result;
	}// isChecked end

	/*
	 * （非 Javadoc）
	 * 
	 * @see android.widget.Checkable#setChecked(boolean)
	 */
	@Override
	public void setChecked(boolean checked) {
		// Calls to setChecked and toggle do nothing until the child is found.
		if (getCheckableView() != null) {
			checkable.setChecked(checked);
		}
	}// setChecked end

	/*
	 * （非 Javadoc）
	 * 
	 * @see android.widget.Checkable#toggle()
	 */
	@Override
	public void toggle() {
		if (getCheckableView() != null) {
			checkable.toggle();
		}
	}// toggle end

	/**
	 * ラジオボタンフィールドの取得
	 * 
	 * @return checkable : Checkable
	 */
	private Checkable getCheckableView() {
		// Only a found Checkable is cached. A miss is not cached, so the lookup repeats on each
		// call until the child exists.
		if (checkable == null) {
			View v = findViewById(checkableViewId);
			if (v instanceof Checkable) {
				checkable = (Checkable) v;
			}// if end
		}// if end

		return checkable;
	}// getCheckableView end

}// CheckableLinearLayout class end
