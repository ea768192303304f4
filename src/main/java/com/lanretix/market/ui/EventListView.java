/*
 * Wraps ListView so its own scroll listener stays installed and turns raw scroll callbacks into
 * higher-level notices. On each onScroll it recomputes the first and last visible positions,
 * reports a change of either edge to EventListener with a direction, checks whether one watched
 * position is on screen for ItemVisibilityChangedListener, and then forwards the raw callback to
 * the listener the caller gave setOnScrollListener. These three listeners are independent and any
 * of them may be unset.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * @brief   イベント発生する ListView.
 */
public class EventListView extends ListView {

    // イベント リスナ
    public interface EventListener {
        /**
         * 表示される先頭のインデックス更新通知.
         * @param topViewIndex 先頭インデックス
         * @param direction 変更方向
         */
        void onTopViewChanged(int topViewIndex, int direction);
        /**
         * 表示される末尾のインデックス更新通知.
         * @param bottomViewIndex 末尾インデックス
         * @param direction 変更方向
         */
        void onBottomViewChanged(int bottomViewIndex, int direction);
    }
    // スクロール方向
    public static final int SCROLL_UP = -1;
    public static final int SCROLL_DOWN = 1;
    /**
     * Last seen first and last visible positions; both start at 0, so the first onScroll compares
     * against 0 and fires only for an edge that differs from it.
     */
    private int mTopViewIndex;
    private int mBottomViewIndex;
    private EventListener mEventListener;

    // 表示 確認 リスナ
    public interface ItemVisibilityChangedListener {
        /**
         * 表示状態更新通知.
         * @param visible 表示状態 true:表示 / false:非表示
         * @param direction 変更方向
         */
        void onItemVisibilityChanged(boolean visible, int direction);
    }

    /**
     * Watched position; a negative value counts from the end of the list.
     */
    private int mLookingItemIndex;
    /**
     * Result of the previous visibility check; it starts false, so the first time the watched item
     * is on screen the listener gets true.
     */
    private boolean mLookingItemVisible;
    private ItemVisibilityChangedListener mItemVisibilityChangedListener;

    /**
     * Caller's own scroll listener, kept aside by setOnScrollListener and called after the
     * internal handling.
     */
    private AbsListView.OnScrollListener mUserScrollListener = null;

    private final AbsListView.OnScrollListener mScrollListener =
            new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mUserScrollListener != null) {
                mUserScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

            // An empty list reports nothing, not even to the caller's listener, and leaves the
            // stored positions unchanged.
            if (totalItemCount == 0) {
                return;
            }
            
            int oldTopViewIndex = mTopViewIndex;
            int oldBottomViewIndex = mBottomViewIndex;

            mTopViewIndex = firstVisibleItem;
            // Example: first visible 10 with 5 visible gives a bottom of 14.
            mBottomViewIndex = firstVisibleItem + visibleItemCount - 1;

            // Down if either edge moved to a higher position, else up; this value reaches the
            // visibility notice when no EventListener is set.
            int direction = SCROLL_UP;
            if (oldTopViewIndex < mTopViewIndex || oldBottomViewIndex < mBottomViewIndex) {
                direction = SCROLL_DOWN;
            }

            if (mEventListener != null) {

                if (oldTopViewIndex != mTopViewIndex) {
                    if (oldTopViewIndex < mTopViewIndex) {
                        direction = SCROLL_DOWN;
                    } else {
                        direction = SCROLL_UP;
                    }
                    mEventListener.onTopViewChanged(mTopViewIndex, direction);
                }

                // direction is overwritten here, so with an EventListener set the visibility
                // notice below carries the direction of the last edge that changed.
                if (oldBottomViewIndex != mBottomViewIndex) {
                    direction = SCROLL_UP;
                    if (oldBottomViewIndex < mBottomViewIndex) {
                        direction = SCROLL_DOWN;
                    }
                    mEventListener.onBottomViewChanged(mBottomViewIndex, direction);
                }

            }

            // 負のインデックスは末尾からの位置とする
            int actualIndex = mLookingItemIndex;
            if (actualIndex < 0) {
                // Example: -1 with 20 items watches position 19.
                actualIndex += totalItemCount;
            }
            boolean lastVisible = mLookingItemVisible;
            // Visible means inside the shown range, both ends included.
            mLookingItemVisible = (mTopViewIndex <= actualIndex && actualIndex <= mBottomViewIndex);
            if (mItemVisibilityChangedListener != null) {
                if (lastVisible != mLookingItemVisible) {
                    mItemVisibilityChangedListener.onItemVisibilityChanged(mLookingItemVisible, direction);
                }
            }

            // The caller's listener runs last, after all derived notices.
            if (mUserScrollListener != null) {
                mUserScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }};

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public EventListView(Context context) {
        super(context);
        init(context);
    }

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param attrs 属性
     */
    public EventListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle デフォルト
     */
    public EventListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 初期化処理.
     * @param context コンテキスト
     */
    private void init(Context context) {
        // Goes through the override below, which passes this listener on to ListView only because
        // it is that exact instance.
        setOnScrollListener(mScrollListener);
    }

    /**
     * OnScrollリスナ設定.
     * @param l OnScrollリスナ
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // 内部スクロールリスナはオーバライドさせない
        if (l == mScrollListener) {
            super.setOnScrollListener(l);
        } else {
            // Any other listener is only stored and called from mScrollListener, so callers cannot
            // replace the internal one; passing null clears the caller's listener.
            mUserScrollListener = l;
        }
    }

    /**
     * イベント リスナ設定.
     * @param listener イベントリスナ
     */
    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * 表示状態更新イベント リスナ設定.
     * @param listener イベントリスナ
     * @param position ポジション
     */
    public void setOnItemVisibilityChangedListener(int position, ItemVisibilityChangedListener listener) {
        // mLookingItemVisible is not reset, so the next notice fires only when visibility differs
        // from the last check made for the previous position.
        mLookingItemIndex = position;
        mItemVisibilityChangedListener = listener;
    }
}
