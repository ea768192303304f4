/*
 * Acts as a one-time height probe. When it is first sized, it compares its new height with the
 * threshold given to setPermissionPixelHeigt and hides the given more button if the height fits,
 * then removes itself from the layout.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DetailDummyLayout extends LinearLayout {

	private int pixelHeigt = 0;
	private ImageView moreButton = null;

	public DetailDummyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: with a threshold of 200, h 150 hides the button and h 250 keeps it. A threshold
		// of 0 or an unset button skips the check, but the layout still goes GONE below.
		if(moreButton != null && pixelHeigt > 0 && h <= pixelHeigt){
		    moreButton.setVisibility(View.GONE);
		    moreButton.invalidate();
		}
		setVisibility(View.GONE);

	}

	public void setPermissionPixelHeigt(int permissionPixelHeigt){
		pixelHeigt = permissionPixelHeigt;
	}

	public void setPermissionMoreButton(ImageView permissionMoreButton){
		moreButton = permissionMoreButton;
	}
}
