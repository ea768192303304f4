/*
 * Draws a segmented slider as a stretched background of the item labels in white, with a draggable
 * handle one slot wide that shows the current label in black. Slot x positions are computed from
 * the content width and cached, and rebuilt after a layout change or a change in item count. Touch
 * input either drags the handle, which snaps to the nearest slot on release, or taps a slot, which
 * selects it only if the finger is lifted inside that same slot. OnSlideListener gets drag
 * progress and final selection, and setIndex also sends a selection event.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.lanretix.market.R;

import java.util.ArrayList;
import java.util.List;

/**
 * iPhone のスライド部分のような UI コンポーネント。
 */
public class Slider extends View {

	/**
	 * Every image is three pieces: fixed left and right caps and a centre stretched to fill the
	 * width between them.
	 */
	private static final int BMP_PARTS = 3;
	private static final int BMP_LEFT = 0;
	private static final int BMP_CENTER = 1;
	private static final int BMP_RIGHT = 2;

	/**
	 * What the current gesture started on; drawing and index lookup depend on it until it is reset
	 * on release.
	 */
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_HANDLE = 1;
	private static final int TOUCH_BG = 2;

	/**
	 * スライドイベントを待ち受けるリスナインターフェース。
	 */
	public static interface OnSlideListener {
		/**
		 * rate is the drag offset divided by one slot width, and index is the selection held
		 * before the drag.
		 */
		void onSlide(View v, int index, float rate);

		void onItemSelected(View v, int index);
	}

	private final List<String> mItems = new ArrayList<String>(); // スライド対象のリスト.(String型)
	private OnSlideListener mListener = null;
	private Paint mPaint = new Paint();
	private float mTextSize = 24; // テキストのサイズ
	private final Bitmap[] mBackgrounds = new Bitmap[BMP_PARTS]; // スライド部分背景
	private final Bitmap[] mHandles = new Bitmap[BMP_PARTS]; // つまみ部分
	private final Bitmap[] mPressedHandles = new Bitmap[BMP_PARTS]; // つまみ押下時の部分
	private final Bitmap[] mFocusedHandles = new Bitmap[BMP_PARTS]; // つまみフォーカス時の部分
	private Rect mSrcRect = new Rect();
	private Rect mDestRect = new Rect();
	/**
	 * Left x of each slot, padding included; rebuilt by getItemPositions(int) and null while there
	 * are no items.
	 */
	private int[] mHandlePositions = null;
	private boolean mLayoutChanged = false;

	private int mSelectedItem = 0; // 選択中のアイテム
	private int mX = 0; // つまみのx座標
	private int mPressedX = 0; // 押下位置のx座標
	private int mPositionOnPress = 0; // 押下時のつまみのx座標
	/**
	 * Slot touched on ACTION_DOWN in TOUCH_BG mode; release must fall in this slot to select it.
	 */
	private int mItemIndexOnPress = 0;
	private int mTouchType = TOUCH_NONE;

	/**
	 * コンストラクタ.
	 * 
	 * @param context
	 */
	public Slider(Context context) {
		super(context);
		init(null);
		loadImages();
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param context
	 * @param attrs
	 */
	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
		loadImages();
	}

	/**
	 * The width is taken from the spec as given, and the height is the larger of the spec size and
	 * the background height plus vertical padding.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int h = getSliderHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, (h > height) ? h : height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Forces the slot positions to be rebuilt for the new content width, which is the view
		// width minus horizontal padding.
		if (changed) {
			mLayoutChanged = true;
			getItemPositions(right - left - (getPaddingLeft() + getPaddingRight()));
		}
	}

	private void init(AttributeSet attrs) {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// 11 scaled by display density, for example 16.5 px at density 1.5.
		mTextSize = 11 * metrics.density;
		mX = getSliderLeft();
		mPaint.setAntiAlias(true);
		setFocusable(true); // フォーカス状態をつまみイメージに反映.

		if (attrs == null) {
			return;
		}
		// Reads an unnamespaced "entry" attribute holding a string-array resource id, and adds
		// each string as an item.
		int entryId = attrs.getAttributeResourceValue(null, "entry", -1);
		if (entryId != -1) {
			// attrs.Xml から指定されたタブ表示item配列を取得.
			String[] tabItems = getResources().getStringArray(entryId);
			if (tabItems != null) {
				for (String tabItem : tabItems) {
					addItem(tabItem); // タブ表示item登録.
				}
			}
		}
	}

	private void loadImages() {
		Resources res = this.getContext().getResources();
		mBackgrounds[BMP_LEFT] = BitmapFactory.decodeResource(res, R.drawable.slider_wall_left);
		mBackgrounds[BMP_CENTER] = BitmapFactory.decodeResource(res, R.drawable.slider_wall_center);
		mBackgrounds[BMP_RIGHT] = BitmapFactory.decodeResource(res, R.drawable.slider_wall_right);
		mHandles[BMP_LEFT] = BitmapFactory.decodeResource(res, R.drawable.slider_left);
		mHandles[BMP_CENTER] = BitmapFactory.decodeResource(res, R.drawable.slider_center);
		mHandles[BMP_RIGHT] = BitmapFactory.decodeResource(res, R.drawable.slider_right);
		mPressedHandles[BMP_LEFT] = BitmapFactory.decodeResource(res, R.drawable.slider_pressed_left);
		mPressedHandles[BMP_CENTER] = BitmapFactory.decodeResource(res, R.drawable.slider_pressed_center);
		mPressedHandles[BMP_RIGHT] = BitmapFactory.decodeResource(res, R.drawable.slider_pressed_right);
		mFocusedHandles[BMP_LEFT] = BitmapFactory.decodeResource(res, R.drawable.slider_focus_left);
		mFocusedHandles[BMP_CENTER] = BitmapFactory.decodeResource(res, R.drawable.slider_focus_center);
		mFocusedHandles[BMP_RIGHT] = BitmapFactory.decodeResource(res, R.drawable.slider_focus_right);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Order matters: background, then white labels, then the handle covering its slot, then
		// black text on the handle.
		drawBg(canvas);
		if (mItems.size() > 0) {
			drawBgText(canvas);
			drawHandle(canvas);
			drawFgText(canvas);
		}
	}

	private void drawBg(Canvas canvas) {
		int sliderLeft = getSliderLeft();
		int sliderTop = getSliderTop();
		// 背景を描画する.
		canvas.drawBitmap(mBackgrounds[BMP_LEFT], sliderLeft, sliderTop, null);
		// The centre piece spans from the end of the left cap to the slider's right edge minus the
		// right cap's width.
		mSrcRect.set(0, 0, mBackgrounds[BMP_CENTER].getWidth(), mBackgrounds[BMP_CENTER].getHeight());
		int pos = getSliderLeft() + mBackgrounds[BMP_LEFT].getWidth();
		mDestRect.set(pos, getSliderTop(), getSliderLeft() + getSliderWidth() - mBackgrounds[BMP_RIGHT].getWidth(), getSliderTop() + getSliderHeight());
		canvas.drawBitmap(mBackgrounds[BMP_CENTER], mSrcRect, mDestRect, null);
		canvas.drawBitmap(mBackgrounds[BMP_RIGHT], mDestRect.right, sliderTop, null);
	}

	private void drawBgText(Canvas canvas) {
		// テキストを描画する.
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(mTextSize);
		mPaint.setARGB(255, 255, 255, 255);
		int[] positions = getItemPositions();
		for (int i = 0; i < mItems.size(); i++) {
			mDestRect.set(positions[i], getSliderTop(), (positions[i] + (int) getHandleWidth()), getSliderTop() + getHandleHeight());
			drawTextCenter(canvas, mDestRect, mItems.get(i));
		}
	}

	private void drawHandle(Canvas canvas) {
		// ハンドルを描画する.
		Bitmap[] handles = null;
		if (mTouchType == TOUCH_HANDLE) {
			handles = mPressedHandles;
		} else {
			handles = mHandles;
		}
		int left = getHandleLeft();
		int top = getSliderTop();
		canvas.drawBitmap(handles[BMP_LEFT], left, top, null);
		mSrcRect.set(0, 0, handles[BMP_CENTER].getWidth(), handles[BMP_CENTER].getHeight());
		// Centre width is one slot width minus both caps. For a 100 px slot with 10 px caps the
		// centre stretches to 80 px.
		int padding = (int) getHandleWidth() - (handles[BMP_LEFT].getWidth() + handles[BMP_RIGHT].getWidth());
		int pos = left + handles[BMP_LEFT].getWidth();
		mDestRect.set(pos, top, pos + padding, top + getHandleHeight());
		canvas.drawBitmap(handles[BMP_CENTER], mSrcRect, mDestRect, null);
		canvas.drawBitmap(handles[BMP_RIGHT], mDestRect.right, top, null);

		// The focus pieces are drawn over the normal or pressed handle using the same rectangles.
		if (isFocused()) {
			canvas.drawBitmap(mFocusedHandles[BMP_LEFT], left, top, null);
			canvas.drawBitmap(mFocusedHandles[BMP_CENTER], mSrcRect, mDestRect, null);
			canvas.drawBitmap(mFocusedHandles[BMP_RIGHT], mDestRect.right, top, null);
		}
	}

	private void drawFgText(Canvas canvas) {
		if (mItems.size() == 0) {
			return;
		}

		// テキストを描画する.
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(mTextSize);
		mPaint.setARGB(255, 0, 0, 0);

		int tabIndex = getSelectedTabIndex();
		int[] positions = getItemPositions();
		// The label is drawn at the slot the handle would snap to, not at the handle's current
		// drag x.
		int pos = positions[getSelectedTabIndex()];
		int top = getSliderTop();
		mDestRect.set(pos, top, pos + (int) getHandleWidth(), top + getHandleHeight());
		drawTextCenter(canvas, mDestRect, mItems.get(tabIndex));
	}

	private void drawTextCenter(Canvas canvas, Rect rect, String text) {
		// calc baseline.
		FontMetrics metrics = mPaint.getFontMetrics();
		// ascent is negative, so offsetting the centre by half of (ascent + descent) centres the
		// glyphs. With ascent -20 and descent 5, the baseline lands at centerY + 7.5.
		float fontHeight = metrics.ascent + metrics.descent;
		float width = mPaint.measureText(text);
		canvas.drawText(text, rect.centerX() - width / 2, rect.centerY() - fontHeight / 2, this.mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mItems.size() == 0) {
			return super.onTouchEvent(event);
		}

		int x = (int) event.getX();
		int[] positions = getItemPositions();
		int size = (int) getHandleWidth();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// つまみを押した場合.
			int pos = positions[mSelectedItem];
			// A press on the selected slot starts a drag, recording the finger x and the handle's
			// starting x.
			if (x >= pos && x < pos + size) {
				mTouchType = TOUCH_HANDLE;
				mPressedX = (int) event.getX();
				mX = mPositionOnPress = positions[mSelectedItem];
				invalidate();
				return true;
			}

			// 背景を押した場合.
			for (int i = 0; i < positions.length; i++) {
				if (x >= positions[i] && x < positions[i] + size) {
					mTouchType = TOUCH_BG;
					mItemIndexOnPress = i;
					return true;
				}
			}
			// A press outside every slot falls through to View's handling.
			break;

		case MotionEvent.ACTION_MOVE:
			if (mTouchType == TOUCH_HANDLE) {
				// The handle follows the finger's offset from the press point, clamped between the
				// slider's left edge and the last slot's position.
				mX = (int) event.getX() - mPressedX + mPositionOnPress;
				if (mX < getSliderLeft()) {
					mX = getSliderLeft();
				}
				int lastPos = positions[positions.length - 1];
				if (mX >= lastPos) {
					mX = lastPos;
				}
				invalidate();
				sendSlideEvent();
			}
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
			if (mTouchType == TOUCH_HANDLE) {
				// Snaps to the nearest slot while mTouchType is still TOUCH_HANDLE, because
				// getSelectedTabIndex only reads mX in that mode.
				mSelectedItem = getSelectedTabIndex();
				invalidate();
				sendSlideEvent();
				sendSelectEvent();
			} else if (mTouchType == TOUCH_BG) {
				// Selects the pressed slot only when the finger is lifted inside it; lifting
				// elsewhere cancels the tap.
				if (x >= positions[mItemIndexOnPress] && x < positions[mItemIndexOnPress] + size) {
					mSelectedItem = mItemIndexOnPress;
					invalidate();
					sendSelectEvent();
				}
			}
			// Reset after handling, so the next draw places the handle at
			// positions[mSelectedItem].
			mTouchType = TOUCH_NONE;
			return true;
		}

		return super.onTouchEvent(event);
	}

	/** つまみがタッチされているときの選択中のitemのindexを取得. */
	private int getSelectedTabIndex() {
		// Returns the last slot whose midpoint with the previous slot lies left of mX. With
		// positions 0, 100, 200 and mX 140: the thresholds are 0 and 50, then 150 stops the loop,
		// giving index 1.
		int previousPos = 0;
		int index = 0;

		if (mTouchType == TOUCH_HANDLE) {
			int[] positions = getItemPositions();
			for (int i = 0; i < mItems.size(); i++) {
				int pos = positions[i];
				if (mX <= (pos + previousPos) >> 1) {
					break;
				}
				index = i;
				previousPos = pos;
			}
		} else {
			index = mSelectedItem;
		}
		return index;
	}

	private int getSliderWidth() {
		return getWidth() - (getPaddingLeft() + getPaddingRight());
	}

	private int getSliderHeight() {
		return mBackgrounds[BMP_CENTER].getHeight();
	}

	private float getHandleWidth() {
		if (mItems.size() > 0) {
			// Integer width divided by item count, so a 300 px slider with 3 items gives 100.
			return getSliderWidth() / mItems.size();
		} else {
			return (float) getSliderWidth();
		}
	}

	private int getHandleHeight() {
		return mHandles[BMP_CENTER].getHeight();
	}

	private int getSliderLeft() {
		return getPaddingLeft();
	}

	private int getSliderTop() {
		return getPaddingTop();
	}

	private int getHandleLeft() {
		if (mTouchType == TOUCH_HANDLE) {
			return mX;
		} else {
			return getItemPositions()[mSelectedItem];
		}
	}

	private int[] getItemPositions(int width) {
		if (mItems == null || mItems.size() == 0) {
			mHandlePositions = null;
		} else if (mHandlePositions == null || mHandlePositions.length != mItems.size() || mLayoutChanged) {
			mHandlePositions = new int[mItems.size()];
			float wpart = (float) (width) / (float) (mItems.size());
			for (int i = 0; i < mItems.size(); i++) {
				mHandlePositions[i] = (int) (wpart * i) + getSliderLeft();
			}
			mLayoutChanged = false;
		}
		return mHandlePositions;
	}

	private int[] getItemPositions() {
		return getItemPositions(getSliderWidth());
	}

	protected void sendSlideEvent() {
		if (mListener == null) {
			return;
		}
		// The drag offset in slots: dragging 50 px with 100 px slots gives 0.5. mSelectedItem is
		// updated on release before this is sent, so it reflects the new slot.
		float rate = (float) (this.mX - mPositionOnPress) / getHandleWidth();
		mListener.onSlide(this, mSelectedItem, rate);
	}

	protected void sendSelectEvent() {
		if (mListener == null) {
			return;
		}
		mListener.onItemSelected(this, mSelectedItem);
	}

	/**
	 * 指定された位置の選択肢を選択する.
	 * 
	 * @param index
	 */
	public void setIndex(int index) {
		// 有効範囲内か確認.
		if (index >= 0 && index < mItems.size()) {
			// Out-of-range indexes are ignored. A valid index, including the current one, repeats
			// the select event.
			mSelectedItem = index;
			invalidate();
			sendSelectEvent(); // 選択イベント送信.
		}
	}

	public int getSelected() {
		return mSelectedItem;
	}

	/**
	 * 選択肢を追加する.
	 * 
	 * @param item
	 */
	public void addItem(String item) {
		mItems.add(item);
	}

	/**
	 * 選択肢を削除する.
	 * 
	 * @param item
	 */
	public void removeItem(String item) {
		mItems.remove(item);
		// Only the first equal string is removed, and the selection is pulled back to the last
		// item when it would fall past the end.
		if (mSelectedItem >= mItems.size() && mSelectedItem > 0) {
			mSelectedItem = mItems.size() - 1;
		}
	}

	/**
	 * 指定された位置の選択肢を削除する. (０は削除できない)
	 * 
	 * @param index
	 */
	public void removeItem(int index) {
		// 0 は削除できない.
		if (index > 0) {
			// 範囲内か判断する.
			if (mItems.size() > index) {
				// Index 0 is never removed by this overload, so a non-empty list always keeps its
				// first item here.
				mItems.remove(index);
				if (mSelectedItem >= mItems.size()) {
					mSelectedItem = mItems.size() - 1;
				}
			}
		}
	}

	/**
	 * Passing null stops both slide and select events.
	 */
	public void setOnSlideListener(OnSlideListener value) {
		mListener = value;
	}
}
