/*
 * Scrolls one line of text sideways like a marquee, driven by a linear Scroller attached to the
 * TextView. A pass moves the text left until its x offset reaches leftLimit. computeScroll then
 * jumps it to -jumpPosition so it comes back in from the right and glides to 0, and each such
 * return counts one repeat until repeatMax. Durations are pixels moved times durationRate
 * milliseconds. Scrolling starts at once with startScroll, or on the next layout through an
 * OnLayoutStarter; it can be paused, resumed or aborted, and setting different text aborts it.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

public class ScrollTextView extends TextView {
	
	/**
	 * 移動量倍率のデフォルト値
	 */
	public static final int DEFAULT_DURATION_RATE = 10;
	
	private Scroller scroller = null;
	private boolean isScroll = false;
	
	/**
	 * Marks the re-entry phase from the right; a repeat is counted only when x returns to 0 while
	 * this is set.
	 */
	private boolean isJumped = false;
	private int startPosition = 0;
	/**
	 * The negated x saved by pauseScroll, passed back as startPosition by restartScroll.
	 */
	private int restartPosition = 0;
	private int leftLimit = 0;
	private int jumpPosition = 0;
	private int durationRate = DEFAULT_DURATION_RATE;
	
	/**
	 * With the default of 1, the text makes one leftward pass, comes back in once and stops.
	 */
	private int repeatMax = 1;
	private int repeatCount = 0;
	
	private OnLayoutStarter starter = null;
	
	/**
	 * コンストラクタ
	 * @param context XMLからインフレーション時に使用するコンテキスト
	 * @param attrs XMLからインフレーション時に使用する属性
	 */
	public ScrollTextView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		init();
		
	}
	
	/**
	 * 初期化を行う
	 */
	private void init() {
		
		// 自動折り返しをやめる（1行になる）
		setSingleLine();
		setEllipsize(null);
		
		scroller = new Scroller(getContext(), new LinearInterpolator());

		// setScroller hands the Scroller to TextView, whose computeScroll applies its current x as
		// the text's horizontal scroll.
		setScroller(scroller);
		
	}
	
	/**
	 * 文字列繰り返しの回数を設定する
	 * @param repeatCount 繰り返す回数
	 */
	public void setRepeatCount(int repeatCount) {
		
		this.repeatMax = repeatCount;
		
	}
	
	/**
	 * スクロールを開始する
	 */
	public void startScroll() {
		
		// setupDefault reads getWidth(), which is 0 before layout, so a start before layout gets a
		// jump width of 0.
		setupDefault();
		startScr();
		
	}
	
	/**
	 * スクロールを開始する
	 * @param startPos 何ピクセル分右へオフセットされているかを指定する（静止時間）
	 * @param leftLimit 左限界位置をピクセル単位で指定する
	 * @param jumpPos 左から右へJumpするときに一気にスクロールするピクセル幅を指定する
	 * @param durationRate 移動量に対する倍率
	 */
	public void startScroll(int startPos, int leftLimit, int jumpPos, int durationRate) {
		
		this.startPosition = startPos;
		this.leftLimit = leftLimit;
		this.jumpPosition = jumpPos;
		this.durationRate = durationRate;
		
		startScr();
		
	}
	
	/**
	 * レイアウトされた直後に呼ばれるオブジェクトを登録する
	 * @param listener
	 */
	public void startScrollOnLayout(OnLayoutStarter listener) {

		starter = listener;

	}
	
	/**
	 * スクロールを一度停止させる
	 */
	public void pauseScroll() {
		
		if (isScroll) {
			// Example: paused at x=120, restartPosition becomes -120. A restart with leftLimit 300
			// then scrolls from 120 across 180 px, taking 1800 ms at rate 10.
			restartPosition = -scroller.getCurrX();
			isScroll = false;
			scroller.forceFinished(true);
		}
		
	}
	
	/**
	 * スクロールを停止していた位置から始める
	 * スクロールを行っていなくた場合は最初から開始する
	 */
	public void restartScroll() {
		
		// startScroll clears isJumped, so the flag is saved and put back to keep the phase the
		// pause interrupted.
		boolean flg = isJumped;
		startScroll(restartPosition, leftLimit, jumpPosition, durationRate);
		isJumped = flg;
		
	}
	
	/**
	 * 即座にスクロールをやめる
	 */
	public void abortScroll() {
		
		// The isScroll guard also covers setText calls from TextView's constructor, which happen
		// before init has created the scroller.
		if (isScroll) {
			restartPosition = 0;
			isScroll = false;
			scroller.forceFinished(true);
			// A zero-length, zero-duration scroll parks the scroller at x=0, returning the text to
			// its unscrolled position.
			scroller.startScroll(0, 0, 0, 0, 0);
		}
		
	}
	
	/**
	 * スクロールを開始する
	 */
	private void startScr() {
		
		// Covers the distance from -startPosition to leftLimit: startPosition 0 and a 300 px
		// string give a 300 px move over 3000 ms at the default rate.
		int width = startPosition + leftLimit;
		int duration = calcDuration(width);
		repeatCount = 0;
		
		scroller.startScroll(-startPosition, 0, width, 0, duration);
		isScroll = true;
		isJumped = false;
		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
		
		// The starter is used by the first layout after it is registered, whether or not it starts
		// a scroll.
		if (starter != null) {

			if (starter.isScroll()) {
				startScroll(starter.getStartPosition(), starter.getLeftLimit(), starter.getJumpPosition(), starter.getDurationRate());
			}
			starter = null;

		}
		
	}
	
	@Override
	public void computeScroll() {
		
		super.computeScroll();
		
		if (isScroll) {
			
			int currX = scroller.getCurrX();
			
			// With default settings x reaches leftLimit once the whole string has left on the
			// left; restarting at -jumpPosition (the view width) brings it back in from the right
			// edge.
			if (currX >= leftLimit) {
				
				int duration = calcDuration(jumpPosition);
				
				scroller.startScroll(-jumpPosition, 0, jumpPosition, 0, duration);
				isJumped = true;
				
			}
			else if ((currX == 0) && isJumped) {
				
				repeatCount++;
				isJumped = false;
				
				if (repeatCount < repeatMax) {
					
					int duration = calcDuration(leftLimit);
					scroller.startScroll(0, 0, leftLimit, 0, duration);
					
				}
				else {
					isScroll = false;
				}
				
			}
			
		}
		
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		
		// 同じ文字列が設定された場合は、スクロールを継続させるためabortScroll()を呼び出さない
		boolean isAbort = (text == null) ? (getText().length() > 0) : !text.equals(getText());
		super.setText(text, type);
		if (isAbort) {
		
			abortScroll();

		}
	}
	
	/**
	 * 文字列の幅を計算する
	 * @return 文字列の幅
	 */
	private int calcStrWidth() {
		
		TextPaint paint = getPaint();
		Rect bounds = new Rect();
		String text = getText().toString();
		// Measures the whole current text in pixels with the view's own paint; default leftLimit
		// and isOverWidth both use this width.
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.width();
		
	}
	
	/**
	 * 移動量に応じて、アニメーションのDurationを返す
	 * @param move 移動量（画面解像度に基づく）
	 * @return Duration(ms)
	 */
	private int calcDuration(int move) {
		
		return (move * durationRate);
		
	}
	
	/**
	 * デフォルト設定の左限界値を取得する
	 * @return 左限界値（文字列幅）
	 */
	public int getDefaultLeftLimit() {
		
		return calcStrWidth();
		
	}
	
	/**
	 * デフォルト設定のJump位置を取得する
	 * @return jump位置（Viewの幅）
	 */
	public int getDefaultJumpPosition() {
		
		return getWidth();
		
	}
	
	/**
	 * デフォルト設定を行う
	 */
	public void setupDefault() {
		
		startPosition = 0;
		leftLimit = calcStrWidth();
		jumpPosition = getWidth();
		durationRate = DEFAULT_DURATION_RATE;
		
	}
	
	/**
	 * 画面幅を越えているかを調べる
	 * @return true：画面幅を越えている / false：画面幅に収まっている
	 */
	public boolean isOverWidth() {
		
		return (getWidth() < calcStrWidth());
		
	}
	
	/**
	 * スクロールを行っているかを取得する
	 * @return true：スクロールを実行中 / false：スクロールを停止中
	 */
	public boolean isScrolling() {
		
		return isScroll;
		
	}
	
	/**
	 * onLayoutイベントの後、スクロールのための情報を持つオブジェクト
	 */
	public static abstract class OnLayoutStarter {

		/**
		 * スクロールの開始ピクセル位置を取得する
		 * @return 右へずらすピクセル数
		 */
		public abstract int getStartPosition();

		/**
		 * 文字列繰り返し時の左限界位置を取得する
		 * @return 左限界位置（ピクセル単位）
		 */
		public abstract int getLeftLimit();

		/**
		 * 左から右へ切り替わるときの移動ピクセル数を取得する
		 * @return 移動ピクセル数
		 */
		public abstract int getJumpPosition();
		
		/**
		 * 移動量に対する倍率を取得する
		 * @return 倍率
		 */
		public abstract int getDurationRate();
		
		/**
		 * スクロールを開始するかを取得する
		 * @return true：スクロールを開始する / false：スクロールを開始しない
		 */
		public abstract boolean isScroll();
		
	}
	
	/**
	 * OnLayoutStarterのデフォルト実装
	 */
	public static class OnLayoutStarterDefault extends OnLayoutStarter {

		private ScrollTextView view = null;
		
		/**
		 * コンストラクタ
		 * @param view スクロールを行うTextViewのインスタンス
		 */
		public OnLayoutStarterDefault(ScrollTextView view) {
			
			this.view = view;
			
		}
		
		@Override
		public int getStartPosition() {
			
			return 0;
			
		}

		@Override
		public int getLeftLimit() {
			
			return view.getDefaultLeftLimit();
			
		}

		@Override
		public int getJumpPosition() {
			
			return view.getDefaultJumpPosition();
			
		}

		@Override
		public int getDurationRate() {
			
			return DEFAULT_DURATION_RATE;
			
		}

		@Override
		public boolean isScroll() {
			
			// Always false, so registering this starter alone starts no scroll and onLayout just
			// discards it; a subclass must return true to scroll on layout.
			return false;
			
		}
		
	}
	
}
