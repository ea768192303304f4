/*
 * Drives the purchases screen. It builds a PurchaseAdapter for an ExpandableListView under a root
 * view, forwards added items and refresh calls to it, and switches between the loading, error and
 * content panels. Group and child clicks are resolved through the adapter and routed by item class
 * to an OnItemClickListener. release clears images and backgrounds throughout the view tree and
 * drops references, so the forwarding methods cannot be used until initialize runs again.
 */
package com.lanretix.market.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.ui.PurchaseAdapter.AppPack;
import com.lanretix.market.ui.PurchaseAdapter.PackedApp;
import com.lanretix.market.ui.PurchaseAdapter.SingleApp;

public class PurchasesManager {
	/*
	 * ＜画面モード＞
	 *
	 * 現在表示している画面のモードを指します。
	 */

	public static final int SCREEN_MODE_LOADING = 0x00;
	/**
	 * The modes are the consecutive values 0, 1 and 2 that setScreenMode accepts.
	 */
	public static final int SCREEN_MODE_CONNECTION_ERROR = SCREEN_MODE_LOADING + 1;
	public static final int SCREEN_MODE_MAIN_CONTENTS = SCREEN_MODE_CONNECTION_ERROR + 1;

	/**
	 * @see #setOnItemClickListener(OnItemClickListener)
	 */
	public interface OnItemClickListener {

		/**
		 * アイテムをクリックした際に通知を受けます。
		 *
		 * @param app
		 *            クリックしたアイテムに対応するアプリ情報
		 * @return ハンドリングが完了した際はtrue
		 */
		boolean onClickSingleApp(SingleApp app);

		/**
		 * アイテムをクリックした際に通知を受けます。
		 *
		 * @param pack
		 *            クリックしたアイテムに対応するアプリパック情報
		 * @return ハンドリングが完了した際はtrue
		 */
		boolean onClickAppPack(AppPack pack);

		/**
		 * アイテムをクリックした際に通知を受けます。
		 *
		 * @param packedApp
		 *            クリックしたアイテムに対応するパック内アプリ情報
		 * @return ハンドリングが完了した際はtrue
		 */
		boolean onClickPackedApp(PackedApp packedApp);
	}

	private View mRootView = null;
	private View mLoadingView = null;
	private View mContentView = null;
	private View mErrorView = null;
	private ExpandableListView mExList = null;
	private PurchaseAdapter mAdapter = null;
	private OnItemClickListener mOnItemClickListener = null;
	private LogicManager mLogicManager = null;

	/**
	 * コンストラクタ
	 *
	 * @param rootView
	 *            リストを表示するviewのルート
	 */
	public PurchasesManager(View rootView, LogicManager logicManager) {
		// mLogicManager is set first because initialize passes it to the new adapter.
		mLogicManager = logicManager;
		initialize(rootView);
	}

	/**
	 * 利用権のadapterを作成します
	 */
	public void initialize(View rootView) {
		mRootView = rootView;

		// Each call creates a new adapter, so any items added before are dropped.
		mAdapter = new PurchaseAdapter(mRootView.getContext(), mLogicManager);

		mExList = (ExpandableListView) mRootView.findViewById(R.id.purchases_list);

		mExList.setEmptyView(mRootView.findViewById(R.id.purchases_empty));
		mExList.setAdapter(mAdapter);
		mExList.setOnGroupClickListener(mOnGroupClickListener);
		mExList.setOnChildClickListener(mOnChildClickListener);

		mExList.setScrollingCacheEnabled(false);

		// These three panels are the ones setScreenMode toggles; if any of them is missing,
		// setScreenMode does nothing.
		mLoadingView = mRootView.findViewById(R.id.purchases_nowLoading);
		mContentView = mRootView.findViewById(R.id.purchases_content);
		mErrorView = mRootView.findViewById(R.id.purchases_error);
	}

	/**
	 * データを破棄します
	 */
	public void release() {
		// cleanupView needs a non-null view, so release must follow initialize; a second release
		// without initialize in between would pass null.
		cleanupView(mRootView);
		mRootView = null;

		cleanupView(mExList);
		mExList = null;

		// After this the forwarding methods would dereference a null adapter, so initialize must
		// run before they are used again.
		mAdapter = null;
		mOnItemClickListener = null;
	}

	/**
	 * リストのアイテムがクリックされた際に通知を受け取るリスナを設定します。
	 *
	 * @param listener
	 *            アイテムのクリックを通知する {@link OnItemClickListener}
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * リストの中身が変更になった際に呼び出します
	 */
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * ワンアプリの情報を追加します。
	 *
	 * @param app
	 *            追加するアプリ情報
	 */
	public void addSingleApp(SingleApp app) {
		mAdapter.addSingleApp(app);
	}

	/**
	 * アプリパックの情報を追加します。
	 *
	 * @param pack
	 *            追加するアプリパック情報
	 */
	public void addAppPack(AppPack pack) {
		mAdapter.addAppPack(pack);
	}

	/*
	 * モード設定 現在表示しているモードを設定します。
	 *
	 * @param mode 表示モード
	 */
	public void setScreenMode(int mode) {
		// Nothing changes until initialize has found all three panels, and an unknown mode also
		// leaves visibility as it is.
		if (mLoadingView == null || mErrorView == null || mContentView == null) {
			return;
		}

		switch (mode) {
		case SCREEN_MODE_LOADING:
			mLoadingView.setVisibility(View.VISIBLE);
			// Hidden panels use INVISIBLE, so they keep their layout space.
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
		}
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * initialize registers it.
	 */
	private ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
				long id) {
			// Returning false for other objects, or when no listener is set, lets
			// ExpandableListView expand or collapse the group; a listener that returns true
			// suppresses that.
			Object object = mAdapter.getGroup(groupPosition);
			if (object instanceof PurchaseAdapter.SingleApp) {
				PurchaseAdapter.SingleApp singleApp = (PurchaseAdapter.SingleApp) object;
				if (mOnItemClickListener != null) {
					return mOnItemClickListener.onClickSingleApp(singleApp);
				}
			} else if (object instanceof PurchaseAdapter.AppPack) {
				PurchaseAdapter.AppPack appPack = (PurchaseAdapter.AppPack) object;
				if (mOnItemClickListener != null) {
					return mOnItemClickListener.onClickAppPack(appPack);
				}
			}
			return false;
		}
	};

	private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {
			// Only packed apps inside a group are reported; other children return false and are
			// left to the list.
			Object object = mAdapter.getChild(groupPosition, childPosition);
			if (object instanceof PurchaseAdapter.PackedApp) {
				PurchaseAdapter.PackedApp packedApp = (PurchaseAdapter.PackedApp) object;
				if (mOnItemClickListener != null) {
					return mOnItemClickListener.onClickPackedApp(packedApp);
				}
			}
			return false;
		}
	};

	/**
	 * ビューとその子ビューの画像・背景を解放します
	 *
	 * @param view
	 *            破棄する対象のビュー
	 */
	public final static void cleanupView(final View view) {
		// ImageButton is tested before ImageView, and both branches clear the image.
		if (view instanceof ImageButton) {
			ImageButton iv = (ImageButton) view;
			iv.setImageDrawable(null);
		} else if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			final SeekBar sb = (SeekBar) view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}

		// Every view loses its background, whether or not it shows an image.
		view.setBackgroundDrawable(null);

		// Children are walked by index and cleaned recursively, so one call clears a whole
		// subtree.
		if (view instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) view;
			final int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				final View child = vg.getChildAt(i);
				cleanupView(child);
			}
		}
	}
}
