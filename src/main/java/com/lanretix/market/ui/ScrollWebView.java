/*
 * Calls its listener once, when the WebView's vertical scroll reaches the bottom. The check runs
 * whenever the framework asks for the vertical scroll extent or range, and each of these stores
 * its latest value for it.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.webkit.WebView;

public class ScrollWebView extends WebView {
	
	private int scrollExtent = 0;
	private int scrollRange = 0;
	private OnReachedViewBottomListener info = null;
	private boolean isCheckScroll = false;
	
	/**
	 * コンストラクタ
	 * @param context この画面のコンテキスト
	 * @param listener スクロール状態チェック用
	 */
	public ScrollWebView(Context context, OnReachedViewBottomListener listener) {
		
		super(context);
		
		info = listener;
		
	}
	
	@Override
	protected int computeVerticalScrollExtent() {
		
		scrollExtent = super.computeVerticalScrollExtent();
		checkScroll();
		
		return scrollExtent;
		
	}
	
	@Override
	protected int computeVerticalScrollRange() {
		
		scrollRange = super.computeVerticalScrollRange();
		checkScroll();
		
		return scrollRange;
		
	}
	
	/**
	 * スクロールがViewの一番下まで到達しているかをチェックする
	 */
	private void checkScroll() {
		
		if (isCheckScroll) {
			return;
		}
		
		// Example: range 2000 and extent 800 give 1200, so scrollY of 1200 or more fires; content
		// that fits gives 0 and fires at once.
		int scrollBottom = scrollRange - scrollExtent;
		
		if (scrollRange > 0 && scrollExtent > 0 && (scrollBottom == 0 || getScrollY() >= scrollBottom)) {
			info.onReachedViewBottom();
			
			// Never reset, so the listener fires at most once per instance.
			isCheckScroll = true;
		}
		
	}
	
}
