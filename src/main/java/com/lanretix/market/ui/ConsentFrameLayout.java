/*
 * Frame layout that, when it has exactly two children, raises the second child's minimum size to
 * the size offered by the parent, so that child covers at least the whole area.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 子Viewが2個ある場合、
 * 2個目の子Viewの最小サイズを
 * 親から渡されたサイズに合わせるFrameLayout
 *
 */
public class ConsentFrameLayout extends FrameLayout {

	public ConsentFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int deviceWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int deviceheight = MeasureSpec.getSize(heightMeasureSpec);
		final int childCount = getChildCount();

		if (childCount > 0) {
			View child = getChildAt(0);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
		}

		if (childCount == 2) {
			// 子が2個ある場合は
			// 2個目の子のサイズを親から渡されたサイズと同じにする
			final View diallogView = getChildAt(1);
			if (diallogView != null) {
				// Uses the size from the previous layout pass: a height of 0 means the child has
				// not been laid out, so the first measure leaves its minimums alone. Example: the
				// parent offers 1080×1920 and the child was 1080×800, so both minimums become the
				// offered size.
				final int diallogViewHeight = diallogView.getHeight();
				final int diallogViewWidth = diallogView.getWidth();

				if (diallogViewHeight != 0
						&& (deviceheight > diallogViewHeight || deviceWidth > diallogViewWidth)) {

					diallogView.setMinimumHeight(deviceheight);
					diallogView.setMinimumWidth(deviceWidth);
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
