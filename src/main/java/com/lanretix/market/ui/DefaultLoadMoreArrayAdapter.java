/*
 * Adds a load-more footer to LoadMoreArrayAdapter subclasses. Each constructor inflates the
 * loadmore layout as a ViewSwitcher and registers it through setLoadMoreView, and setMode then
 * chooses which child the switcher shows. mListener is only stored here, and nothing in this class
 * calls onCheck.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.view.LayoutInflater;

import com.lanretix.market.R;

/**
 * ローディングでスクロールするアダプタを作成するクラス
 */
public abstract class DefaultLoadMoreArrayAdapter<T> extends LoadMoreArrayAdapter<T> {
    /**
     * ロードモアのリスナクラス
     */
    public static interface EventListener {

        /**
         * チェックイベント
         */
        public void onCheck();

    }

    /**
     * Both modes are R.id values from the loadmore layout, so callers can pass them straight to
     * setMode, which hands them to switchChildById.
     */
    public static final int MODE_NORMAL = R.id.loadmore_normal;
    public static final int MODE_LOADING = R.id.loadmore_loading;

    private ViewSwitcher loadmore = null;

    protected EventListener mListener = null;

    public DefaultLoadMoreArrayAdapter(Context context, int resource) {
        super(context, resource);
        addLoadMoreView(context);
    }

    public DefaultLoadMoreArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        addLoadMoreView(context);
    }

    private void addLoadMoreView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated with no parent. The null check only guards setLoadMoreView, and
        // setMode uses loadmore without a check.
        loadmore = (ViewSwitcher) inflater.inflate(R.layout.loadmore, null);
        if (loadmore != null) {
            setLoadMoreView(loadmore);
        }
    }

    /**
     * 表示モード設定設定（R.id.xxxで表現してください）
     */
    public void setMode(int mode) {
        loadmore.switchChildById(mode);
    }

    public void setOnCheckListener(EventListener listener) {
        mListener = listener;
    }

}
