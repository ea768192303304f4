/*
 * A GridView that calls AutoReloadListener.onAutoReload when scrolling comes near the end in an
 * allowed direction. The constructor installs privateListener as the real scroll listener. The
 * overridden setOnScrollListener stores any other listener as userListener, and privateListener
 * forwards every event to it first. The direction comes from comparing firstVisibleItem with the
 * last value seen. The reload check uses the margin and direction mask passed to
 * setOnAutoReloadListener.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

public class AutoReloadGridView extends GridView {

	/** スクロール状態：停止 */
	public static final int SCROLL_STOP = 0;
	/** スクロール状態：上 */
	public static final int SCROLL_UP = 1;
	/** スクロール状態：下 */
	public static final int SCROLL_DOWN = 2;
	/** スクロール状態：上下 */
	public static final int SCROLL_BOTH = 3;

	/** 前回のポジション */
	private int lastPosition = 0;

	/** スクロール方向 */
	private int direction = SCROLL_STOP;
	/** スクロール有効方向 */
	private int directionFlag = SCROLL_UP | SCROLL_DOWN;
	/** リロード発行ボトムマージン */
	private int behindIndex = -1;

	/** リロード通知リスナ */
	private AutoReloadListener listener = null;

	/** ユーザリスナ */
	private OnScrollListener userListener = null;
	/** 自前のリスナ */
	private OnScrollListener privateListener = new OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (userListener != null) {
				userListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			// Without a reload listener, neither direction nor lastPosition is updated, so
			// getScrollDirection keeps its last value.
			if (listener == null) return;
			if (firstVisibleItem > lastPosition) {
				direction = SCROLL_DOWN;
			} else if (firstVisibleItem < lastPosition) {
				direction = SCROLL_UP;
			} else {
				// The same first item means no direction can be told, and no reload is checked.
				return;
			}
			// lastPosition is updated before the direction mask check, so scrolls in a blocked
			// direction are still tracked.
			lastPosition = firstVisibleItem;
			// directionFlag is a bit mask: SCROLL_UP is 1, SCROLL_DOWN is 2, and SCROLL_BOTH is 3;
			// passing SCROLL_DOWN ignores upward scrolls.
			if ((directionFlag & direction) == 0) return;
			// Fires once first+visible reaches total-behindIndex; for total 50, margin 3 and 10
			// visible, first 37 gives 47 and fires, but first 36 gives 46 and returns.
			if (firstVisibleItem + visibleItemCount < totalItemCount - behindIndex) return;
			listener.onAutoReload(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (userListener != null) {
				userListener.onScrollStateChanged(view, scrollState);
			}
		}
	};

	public interface AutoReloadListener {
		public void onAutoReload(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/**
	 * コンストラクタ
	 * @param ctx Context
	 * @param attrs AttributeSet
	 */
	public AutoReloadGridView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		// Goes to super so that privateListener becomes the real listener and is not stored as the
		// user listener.
		super.setOnScrollListener(privateListener);
	}

	/**
	 * スクロール方向取得
	 */
	public int getScrollDirection() {
		return direction;
	}

	/**
	 * リロード発行リスナを設定
	 * @param l OnAutoReloadListener
	 * @param behindIndex 一番下からindex ボトムマージン
	 */
	public void setOnAutoReloadListener(AutoReloadListener l, int behindIndex, int direction) {
		// The direction argument is a bit mask built from the SCROLL_ constants, not a single
		// direction.
		directionFlag = direction;
		this.behindIndex = behindIndex;
		listener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Only privateListener reaches the base class; any other listener is wrapped, so reload
		// checks keep running.
		if (l == privateListener) {
			 super.setOnScrollListener(l);
		} else {
			userListener = l;
		}
	}

}
