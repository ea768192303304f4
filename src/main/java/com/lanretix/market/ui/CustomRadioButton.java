/*
 * Radio button that draws a count badge over itself, with the count kept in the myAppCountPrefs
 * preferences under myAppCount. While registerReceiver is in effect, an update_app_count broadcast
 * stores its appCount extra and triggers a redraw, and onDraw rereads the stored value on every
 * draw. Pair registerReceiver with unRegisterReceiver on the same context.
 */
package com.lanretix.market.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lanretix.market.R;

public class CustomRadioButton extends ControlClickRadioButton {
	private Context mContext = null;
	/**
	 * Only a starting value; onDraw replaces it with the stored count before using it.
	 */
	private int myAppCnt = 10;
	SharedPreferences myAppCountPrefs;
	public static final String PREFS_NAME = "myAppCountPrefs";

	private CountReceiver mReceiver = null;

	public CustomRadioButton(Context context) {
		super(context);
		mContext = context;
		invalidate();
	}

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		invalidate();
	}

	public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		myAppCountPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Reading on every draw means a count written by any code path shows on the next redraw; a
		// missing key gives 0, and 0 or less draws no badge.
		myAppCnt = myAppCountPrefs.getInt("myAppCount", 0);

		if (myAppCnt > 0) {

			String strCount = Integer.toString(myAppCnt);

			Paint paint = new Paint();
			paint.setTextSize(20.0f);
			paint.setARGB(255, 255, 255, 255);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setAntiAlias(true);
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			// Badge art and text offsets depend on the digit count: 5 uses the one-digit art at x
			// 60, 42 uses the same art at x 70, and 150 uses the wider hundred art at x 65.
			if (myAppCnt <= 9) {
				// カウントが1桁のとき
				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.tab_popout_count_one), 60.0f, 10.0f, paint);

				canvas.drawText(strCount, 75.0f, 35.0f, paint);

			} else if (myAppCnt > 9 && myAppCnt <= 99) {
				// カウントが2桁のとき

				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.tab_popout_count_one), 70.0f, 10.0f, paint);

				canvas.drawText(strCount, 78.0f, 35.0f, paint);

			} else {
				// カウントが3桁のとき

				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.tab_popout_count_hundred), 65.0f, 10.0f,
						paint);

				canvas.drawText(strCount, 78.0f, 34.0f, paint);
			}
		}

	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Requests a redraw whenever the drawable state is rebuilt, so the badge is drawn again
		// along with the new state.
		invalidate();
		return super.onCreateDrawableState(extraSpace);
	}

	public void registerReceiver() {
		// Repeated calls still register only one receiver; unRegisterReceiver clears it so it can
		// be registered again.
		if (null == mReceiver) {
			mReceiver = new CountReceiver();

			final IntentFilter filter = new IntentFilter();

			filter.addAction("update_app_count");

			mContext.registerReceiver(mReceiver, filter);
		}
	}

	public void unRegisterReceiver() {
		if (null != mReceiver) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	public class CountReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra stores 0, which hides the badge.
			myAppCnt = intent.getIntExtra("appCount", 0);

			if(null == myAppCountPrefs){
				myAppCountPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			}// if end

			SharedPreferences.Editor settings2Editor = myAppCountPrefs.edit();
			settings2Editor.putInt("myAppCount", myAppCnt);
			// commit writes synchronously, so the invalidate below redraws with the new value.
			settings2Editor.commit();

			invalidate();
		}

	}

}
