/*
 * A ListView that calls AutoReloadListener.onAutoReload when scrolling comes near the bottom in an
 * allowed direction. The constructor installs privateListener as the real scroll listener, and
 * setOnScrollListener stores outside listeners as userListener, which gets every event first. The
 * direction comes from the change in firstVisibleItem, and the reload uses the margin and
 * direction mask given to setOnAutoReloadListener. clear() drops these listeners and the child
 * views.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 最下端到達、リロード呼び出しリスナ付ListView
 */
public class AutoReloadListView extends ListView {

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
			// Without a reload listener nothing is tracked, so the direction keeps its last value.
			if (listener == null) return;
			if (firstVisibleItem > lastPosition) {
				direction = SCROLL_DOWN;
			} else if (firstVisibleItem < lastPosition) {
				direction = SCROLL_UP;
			} else {
				// If firstVisibleItem is unchanged, the method returns before updating the
				// direction or checking for a reload.
				return;
			}
			lastPosition = firstVisibleItem;
			// The mask check comes after lastPosition is updated, so blocked directions still move
			// the reference point.
			if ((directionFlag & direction) == 0) return;
			// Example: with total 40, behindIndex 5 and 8 visible, first 27 gives 35, which is not
			// below 35, so the reload fires; first 26 gives 34 and returns.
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
	public AutoReloadListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		// Goes to super so privateListener is the one the base class calls.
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
		// For example, passing SCROLL_BOTH allows reloads in either direction, and SCROLL_UP
		// allows them only when scrolling up.
		directionFlag = direction;
		this.behindIndex = behindIndex;
		listener = l;
	}

	/**
	 * リスナ等を解放するメソッド
	 */
	public void clear() {
		// Drops the reload, user and internal scroll listener references.
		listener = null;
		userListener = null;
		listener = null;
		userListener = null;
		privateListener = null;
		// Removes the child views without requesting a layout, then drops the background drawable.
		removeAllViewsInLayout();
		setBackgroundDrawable(null);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// The identity check keeps privateListener installed in the base class; any other listener
		// only replaces userListener.
		if (l == privateListener) {
			 super.setOnScrollListener(l);
		} else {
			userListener = l;
		}
	}
}
