/*
 * Drives the tablet purchases screen: it binds a PurchaseAdapterTablet to the AutoReloadGridView
 * in the given root view and switches between loading, connection-error and content views. Callers
 * add items with addSingleApp and addAppPack, then call notifyDataSetChanged so the grid redraws.
 * initialize starts in loading mode, and callers move on with setScreenMode. release strips
 * drawables from the view tree with cleanupView and drops every view and adapter reference;
 * afterwards setScreenMode, setSelection and resetPurchaseAdapterTablet do nothing and
 * getFirVisiblePosition returns 0.
 */
package com.lanretix.market.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityMyDownloadsTablet;
import com.lanretix.market.logic.LogicManager;

public class PurchasesManagerTablet {

	/**
	 * 画面モード:ロード中
	 */
	public static final int SCREEN_MODE_LOADING = 0;

	/**
	 * 画面モード:通信エラー
	 */
	public static final int SCREEN_MODE_CONNECTION_ERROR = 1;

	/**
	 * 画面モード:通常表示
	 */
	public static final int SCREEN_MODE_MAIN_CONTENTS = 2;

	private View mRootView = null;

	private View mLoadingView = null;

	private View mContentView = null;

	private View mErrorView = null;


	/**
	 * When the adapter has no items, the grid shows the purchases_empty view set below instead of
	 * its rows.
	 */
	private AutoReloadGridView mGridView = null;

	private PurchaseAdapterTablet mAdapter = null;

	private ActivityMyDownloadsTablet mActivity = null;
	private LogicManager mLogicManager = null;

	/**
	 * コンストラクタ
	 *
	 * @param rootView
	 */
	public PurchasesManagerTablet(View rootView, ActivityMyDownloadsTablet activity, LogicManager logicManager) {

		initialize(rootView);

		mActivity = activity;
		mLogicManager = logicManager;
	}

	/**
	 * 初期化
	 *
	 * @param rootView
	 */
	public void initialize(View rootView) {

		mRootView = rootView;

		// AdapterをViewにバインド
		mAdapter = new PurchaseAdapterTablet(mRootView.getContext(), mRootView, mActivity, mLogicManager);

		// The layout must hold purchases_list as an AutoReloadGridView, or this cast throws
		// ClassCastException.
		mGridView = (AutoReloadGridView) mRootView.findViewById(R.id.purchases_list);
		mGridView.setEmptyView(mRootView.findViewById(R.id.purchases_empty));
		mGridView.setAdapter(mAdapter);

		// With the scrolling cache off, the grid draws its children directly while scrolling
		// instead of through a cached bitmap.
		mGridView.setScrollingCacheEnabled(false);


		// setScreenMode only touches these three views, so they must be assigned before the call
		// at the end of this method.
		mLoadingView = mRootView.findViewById(R.id.purchases_nowLoading);
		mContentView = mRootView.findViewById(R.id.purchases_content);
		mErrorView = mRootView.findViewById(R.id.purchases_error);

		// 画面モード設定
		setScreenMode(SCREEN_MODE_LOADING);

	}
	/**
	 * Only changes the column count; unlike setSelection it does not check whether release has
	 * cleared the grid.
	 */
	public void updateOrientation(int aColumn) {
		
		// GridView の列数を設定
		mGridView.setNumColumns(aColumn);
		
	}
	/**
	 * リソースの解放
	 */
	public void release() {

		// Drawables are stripped while the references still exist; the fields are nulled only
		// afterwards.
		cleanupView(mLoadingView);
		cleanupView(mContentView);
		cleanupView(mErrorView);

		cleanupView(mGridView);
		cleanupView(mRootView);

		mLoadingView = null;
		mContentView = null;
		mErrorView = null;

		mGridView = null;
		mRootView = null;

		mAdapter = null;

	}

	/**
	 * Adapterに対してデータが変更したことを通知する。
	 */
	public void notifyDataSetChanged() {
		// Uses the adapter created in initialize; release sets it to null, so this method and the
		// two add methods only work before release.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * アプリを表示するAdapterにアプリを追加する。
	 *
	 * @param app  単品のアプリ
	 */
	public void addSingleApp(PurchaseAdapter.SingleApp app) {
		mAdapter.addSingleApp(app);
	}

	/**
	 * アプリを表示するAdapterにアプリを追加する。
	 *
	 * @param appPack パックされたアプリ
	 */
	public void addAppPack(PurchaseAdapter.AppPack appPack) {
		mAdapter.addAppPack(appPack);
	}

	/**
	 * 画面モードを設定
	 *
	 * @param mode 画面モード
	 */
	public void setScreenMode(int mode) {

		// After release all three views are null, so this returns without changing anything; the
		// same happens if the layout lacks any of the three ids.
		if ((mLoadingView == null) || (mErrorView == null) || (mContentView == null)) {
			return;
		}

		// Each known mode makes exactly one view VISIBLE and the other two INVISIBLE, so they keep
		// their layout space. An unknown mode falls to default and leaves visibility as it was.
		switch (mode) {
		case SCREEN_MODE_LOADING:

			mLoadingView.setVisibility(View.VISIBLE);
			mErrorView.setVisibility(View.INVISIBLE);
			mContentView.setVisibility(View.INVISIBLE);
			break;

		case SCREEN_MODE_CONNECTION_ERROR:
			mLoadingView.setVisibility(View.INVISIBLE);
			mErrorView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.INVISIBLE);
			break;

		case SCREEN_MODE_MAIN_CONTENTS:
			mLoadingView.setVisibility(View.INVISIBLE);
			mErrorView.setVisibility(View.INVISIBLE);
			mContentView.setVisibility(View.VISIBLE);
			break;

		default:

		}
	}

	/**
	 * アプリが選択された時に挙動を定義するリスナーのインターフェース
	 */
	public interface OnItemClickListener {

		/**
		 * 単品のアプリが選択された時に呼ばれる。
		 *
		 * @param app 単品のアプリ
		 * @return ログに出力する場合true、出力しない場合false
		 */
		public boolean onClickSingleApp(PurchaseAdapter.SingleApp app);

		/**
		 * パックされたアプリが選択された時に呼ばれる。
		 *
		 * @param app パックされたアプリ
		 * @return ログに出力する場合true、出力しない場合false
		 */
		public boolean onClickPackedApp(PurchaseAdapter.PackedApp app);

		/**
		 * アプリパックが選択された時に呼ばれる。
		 *
		 * @param app アプリパック
		 * @return ログに出力する場合true、出力しない場合false
		 */
		public boolean onClickAppPack(PurchaseAdapter.AppPack app);
	}

	/**
	 * Returns the grid's first visible adapter position, or 0 once release has cleared the grid.
	 */
	public int getFirVisiblePosition() {

		if (mGridView != null) {
			return mGridView.getFirstVisiblePosition();
		}

		return 0;

	}

	public void setSelection(int pos) {

		if (mGridView != null) {
			mGridView.setSelection(pos);
		}

	}

	public void resetPurchaseAdapterTablet(){
		if(mAdapter != null ){
			mAdapter.resetPurchaseAdapterTablet();
		}
	}

	/**
	 * Viewとその子Viewが保持する画像を解放する
	 *
	 * @param view 対象のView
	 */
	public static final void cleanupView(View view) {

		if (view == null) {
			return;
		}

		if (view instanceof ImageButton) {
			ImageButton b = (ImageButton) view;

			b.setImageDrawable(null);
		}
		else if (view instanceof ImageView) {
			ImageView b = (ImageView) view;

			b.setImageDrawable(null);
		}
		else if (view instanceof SeekBar) {
			SeekBar s = (SeekBar) view;

			s.setProgressDrawable(null);
			s.setThumb(null);
		}
		else if (view instanceof Button) {
			Button b = (Button) view;

			b.setBackgroundDrawable(null);
		}

		// Every view, whatever its type, also loses its background drawable.
		if (view != null) {
			view.setBackgroundDrawable(null);
		}

		// Containers recurse into each child, so one call on the root clears the whole subtree,
		// depth first.
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int count = vg.getChildCount();

			for (int i = 0; i < count; i++) {
				cleanupView(vg.getChildAt(i));
			}
		}

	}
}
