/*
 * Shows a list of bitmaps one page at a time, drawing the neighbours on each side one view width
 * away so a horizontal drag slides them into view. Touches go through the onTouch listener: onDown
 * records where the drag began, onMove keeps the current offset in distance, and onUp decides from
 * time and length whether to change page. onUp then starts a timer step that halves the offset
 * every 50 ms until the picture comes to rest. onDraw reads selectedImage and distance to place
 * each picture, and left or right D-pad releases also change page.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 画像フリックビューア（ViewPager）のような動きをする
 * @brief   フリックイメージビュー.
 */
public class FlickImageView extends View{
	/**
	 * A release within 250 ms of the press counts as a flick and needs only more than 10 px of
	 * horizontal movement to turn the page; slower drags need a quarter of the view width.
	 */
	private static final long FLICK_LIMIT = 250;
	/**
	 * A touch whose summed horizontal offset stays under 5 px is treated as a click on release.
	 */
	private static final long CLICK_LIMIT = 5;
	private static final int NEXT_DISTANCE = 10;
	/**
	 * Holds only bitmaps, since setDrawables drops anything that is not a BitmapDrawable, so
	 * indexes follow the filtered list.
	 */
	private List<Bitmap> images = new ArrayList<Bitmap>();
	private Pos startPos = null;
	private Pos endPos = null;
	/**
	 * Offset of the shown page from its resting place; null until the first move or release.
	 */
	private Pos distance = null;
	/**
	 * Sum of absolute offsets over one gesture, used only for the click test.
	 */
	private Pos distanceSum = null;
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Page at rest; it changes at release time, before the slide finishes.
	 */
	private int selectedImage = 0;
	private Paint paint = new Paint();
	/**
	 * Bound to the looper of the thread that built the view; it only runs animation steps.
	 */
	private final Handler handler = new Handler(Looper.myLooper());
	/**
	 * Cleared by a new press or move so a running slide stops at its next step.
	 */
	private boolean runningAnimation = false;
	private OnTouchListener userTouchListener = null;

	/**
	 * Pair of final ints; every update makes a new one instead of changing fields.
	 */
	private class Pos {
		public final int x;
		public final int y;
		public Pos(int x, int y) {
			super();
			this.x = x;
			this.y = y;
		}
		public Pos() {
			super();
			x = y = 0;
		}
		@Override
		public boolean equals(Object object) {
			if (object instanceof Pos) {
				Pos p = (Pos)object;
				return p.x == x && p.y == y;
			}
			return super.equals(object);
		}
	}

	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public FlickImageView(Context context,AttributeSet attrs) {
	    super(context,attrs);
		// キーイベントを受け取るためには下記２つを設定しておく必要がある
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	    // Goes through the override below, which installs onTouch itself because it is that
	    // instance.
	    this.setOnTouchListener(onTouch);
	}

	/**
	 * 画像設定.
	 * @param list 画像リスト
	 */
	public void setDrawables(List<Drawable> list) {
		// A new list is built and swapped in whole; selectedImage keeps its old value, and
		// drawBitmap skips any index past the end of the new list.
		List<Bitmap> images = new ArrayList<Bitmap>();
		if (list != null) {
			for (Drawable drawable : list) {
				if (drawable instanceof BitmapDrawable) {
					images.add(((BitmapDrawable)drawable).getBitmap());
				}
			}
		}
		this.images = images;
	}

	/**
	 * 画像設定.
	 * @param n インデックス
	 */
	public void setImage(int n) {
		// Out-of-range indexes are ignored, so D-pad presses at either end do nothing.
		if (n >= 0 && n < images.size()) {
			selectedImage = n;
			invalidate();
		}
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		final OnTouchListener local = onTouch;
		if (l == local) {
			super.setOnTouchListener(l);
		} else {
			// Other listeners are stored and asked first by onTouch; if one returns true the
			// view's own handling is skipped.
			userTouchListener = l;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (images == null || images.size() == 0) {
		} else {
			// Draws the page and both neighbours; drawBitmap skips indexes outside the list.
			drawBitmap(selectedImage, canvas);
			drawBitmap(selectedImage-1, canvas);
			drawBitmap(selectedImage+1, canvas);
		}
	}

	/**
	 * 画像描画.
	 * @param n インデックス
	 * @param canvas 描画領域
	 */
	private void drawBitmap(int n, Canvas canvas) {
		if (n < 0 || n >= images.size()) {
			return;
		}
		if (Math.abs(selectedImage - n) > 1) {
			return;
		}
		Bitmap img = images.get(n);
		if (img == null) {
			return;
		}
		Rect size = getScreenFitRect(img.getWidth(), img.getHeight());
		// 左右センタリング
		int x = (getWidth() - size.width() >> 1);
		// 上下センタリング
		int y = (getHeight() - size.height() >> 1);
		// Example: a 1080 px wide view showing a 1080 px wide image gives x 0; a 200 px drag right
		// moves it to 200 and draws the previous page at 200 - 1080 = -880.
		int dx = distance != null ? distance.x : 0;
		// 画面の外側にはみ出さないようにする
		if (selectedImage == 0 && dx > 0 ||
			(selectedImage == images.size()-1 && dx < 0)) {
			// At the first page a rightward drag, and at the last page a leftward drag, is drawn
			// as no movement.
			dx = 0;
		}
		// 左右寄せ
		x += dx;
		// １ページの画面幅ずつずらす
		x += getWidth() * (n - selectedImage);
		// The whole bitmap is scaled into the fitted, offset rectangle.
		canvas.drawBitmap(
				img,
				new Rect(0, 0, img.getWidth(), img.getHeight()),
				new Rect(x, y, x + size.width(), y + size.height()),
				paint
		);
	}

	/**
	 * スクリーンフィット.
	 * @param w 幅
	 * @param h 高さ
	 * @return 描画領域
	 */
	private Rect getScreenFitRect(int w, int h) {
		int ww = getWidth();
		int hh = getHeight();
		// The smaller ratio keeps the whole image inside while keeping its aspect; e.g. 2000x1000
		// in a 1000x1000 view gives 0.5 and draws 1000x500.
		float ratio = Math.min((float)ww / w, (float)hh / h);
		int sw = (int)(w * ratio);
		int sh = (int)(h * ratio);
		return new Rect(0, 0, sw, sh);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key releases change page; other actions get the default handling.
		if (event.getAction() != KeyEvent.ACTION_UP) {
			return super.dispatchKeyEvent(event);
		}
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			setImage(selectedImage - 1);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			setImage(selectedImage + 1);
			return true;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * タッチイベント発生処理.
	 */
	private final OnTouchListener onTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// ユーザーのリスナ優先
			if (userTouchListener != null && userTouchListener.onTouch(view, motionEvent)) {
				return true;
			}
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onDown(motionEvent);
				break;
			case MotionEvent.ACTION_MOVE:
				onMove(motionEvent);
				break;
			case MotionEvent.ACTION_UP:
				onUp(motionEvent);
				break;
			case MotionEvent.ACTION_CANCEL:
			// Cancel and outside are handled like a release, so an interrupted drag still settles
			// on a page.
			case MotionEvent.ACTION_OUTSIDE:
				onUp(motionEvent);
				break;
			}

			// コンテンツ再表示
			invalidate();

			// クリックイベント
			if (distanceSum.x < CLICK_LIMIT && motionEvent.getAction() == MotionEvent.ACTION_UP) {
				// A release with little total horizontal movement becomes a click, whose result is
				// returned.
				return performClick();
			}
			// Returning true consumes every event, which keeps the rest of the gesture coming to
			// this view.
			return true;
		}
	};

	/**
	 * 押下開始.
	 */
	private void onDown(MotionEvent motionEvent) {
		// A press stops any slide, and the start point is moved back by the current offset so the
		// picture stays where it is under the finger.
		stopAnimation();
		startTime = System.currentTimeMillis();
		Pos dist = distance != null ? distance : new Pos();
		startPos = new Pos(
				(int)motionEvent.getX() - dist.x,
				(int)motionEvent.getY() - dist.y
		);
		// Reset per gesture so the click test counts only this touch.
		distanceSum = new Pos();
	}

	/**
	 * ムーブ.
	 */
	private void onMove(MotionEvent motionEvent) {
		stopAnimation();
		// タッチ位置
		endPos = new Pos((int)motionEvent.getX(), (int)motionEvent.getY());
		distance = new Pos(endPos.x - startPos.x, endPos.y - startPos.y);
		// 総移動量
		int ax = Math.abs(distance.x);
		int ay = Math.abs(distance.y);
		if (distanceSum != null) {
			ax += Math.abs(distanceSum.x);
			ay += Math.abs(distanceSum.y);
		}
		distanceSum = new Pos(ax, ay);
	}

	/**
	 * 押下終了.
	 */
	private void onUp(MotionEvent motionEvent) {
		endTime = System.currentTimeMillis();
		endPos = new Pos((int)motionEvent.getX(), (int)motionEvent.getY());
		distance = new Pos(endPos.x - startPos.x, endPos.y - startPos.y);
		// フリック判定
		boolean flick = Math.abs(endTime - startTime) < FLICK_LIMIT;
		final int screenWidth = getWidth();
		final int limit = screenWidth >> 2;
		if (flick) {
			// Changing page rebases distance by a full width so the new page starts near where the
			// old one was; e.g. a flick on a 1080 px view sets -1080 whatever its length.
			if (distance.x > NEXT_DISTANCE && selectedImage > 0) {
				// 左へ
				distance = new Pos(-screenWidth, distance.y);
				selectedImage--;
			} else if (distance.x < -NEXT_DISTANCE && selectedImage < images.size()-1) {
				// 右へ
				distance = new Pos(screenWidth, distance.y);
				selectedImage++;
			}
		} else {
			// A slow drag keeps its length in the rebase: a 400 px drag right on a 1080 px view
			// gives -680, so the picture does not jump.
			if (distance.x > limit && selectedImage > 0) {
				// 左へ
				distance = new Pos(-screenWidth + distance.x, distance.y);
				selectedImage--;
			} else if (distance.x < -limit && selectedImage < images.size()-1) {
				// 右へ
				distance = new Pos(screenWidth + distance.x, distance.y);
				selectedImage++;
			}
		}
		// 総移動量
		int ax = Math.abs(distance.x);
		int ay = Math.abs(distance.y);
		if (distanceSum != null) {
			ax += Math.abs(distanceSum.x);
			ay += Math.abs(distanceSum.y);
		}
		distanceSum = new Pos(ax, ay);
		// Starts the slide from the offset just set, whether or not the page changed.
		startAnimation();
	}

	/**
	 * アニメーション開始.
	 */
	private void startAnimation() {
		runningAnimation = true;
		// The first step runs at once on the calling thread; later steps are posted to handler.
		onTimer.run();
	}

	/**
	 * アニメーション停止.
	 */
	private void stopAnimation() {
		// Only clears the flag; a step already posted still runs once, halves the offset and does
		// not post again.
		runningAnimation = false;
	}

	/**
	 * アニメーション.
	 */
	private final Runnable onTimer = new Runnable() {
		@Override
		public void run() {
			// Nothing to animate before the first move or release.
			if (distance == null) {
				return;
			}
			// 残り距離に応じて減速
			int x = distance.x;
			int y = distance.y;
			// Halves the offset every 50 ms, towards 0 from either side. For example, 800, 400, 200,
			// …, 1, 0 or -800, -400, …, -1, 0, and it stops on the frame after 0 is reached.
			distance = new Pos(x/2, y/2);
			// Only x decides when to stop; any y offset is halved along the way but not drawn,
			// since drawBitmap uses only distance.x.
			if (x == 0 || !runningAnimation) {
				runningAnimation = false;
			} else {
				// 再度、実行
				handler.postDelayed(this, 50);
			}
			// Each step redraws with the halved offset.
			invalidate();
		}
	};
}
