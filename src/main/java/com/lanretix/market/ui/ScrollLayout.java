/*
 * Lays out the children side by side, each at the layout's own measured size, so child i covers
 * the horizontal band from i times the width. The view is scrolled horizontally to show them. The
 * listener returned by getSlideListener moves the scroll during a slide and stores the index on
 * selection. onLayout scrolls back to that stored index after every layout pass.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 子ビューを画面幅で横に並べ、スライダーに合わせてスクロールするレイアウト
 */
public class ScrollLayout extends ViewGroup {

    private int mIndex = 0; // 表示中の子ビューの位置

    private final Slider.OnSlideListener mSlideListener = new Slider.OnSlideListener() {
        @Override
        public void onSlide(View v, int index, float rate) {
            // The offset is (index + rate) times the width. With width 400, index 1 and rate 0.5,
            // it scrolls to 600, halfway between children 1 and 2.
            scrollTo((int) ((index + rate) * getWidth()), 0);
        }

        @Override
        public void onItemSelected(View v, int index) {
            mIndex = index;
            scrollTo(index * getWidth(), 0);
        }
    };

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Slider.OnSlideListener getSlideListener() {
        return mSlideListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child gets exactly the parent's measured size, which the width-based offsets in
        // onLayout and the listener rely on.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        scrollTo(mIndex * width, 0);
    }
}
