/*
 * Shows one child of a frame by making it VISIBLE and every other child GONE, picked either by
 * position or by view ID.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 子ビューを一つだけ表示するレイアウト。切り替えるまでは各子ビューの表示状態はそのまま。
 */
public class ViewSwitcher extends FrameLayout {

    public ViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 指定位置の子ビューを表示し、他の子ビューを非表示にする
     * @param index 表示する子ビューの位置
     */
    public void switchChildByIndex(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            // An index outside 0 to childCount-1 leaves every child GONE.
            getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 指定IDの子ビューを表示し、他の子ビューを非表示にする
     * @param id 表示する子ビューのID
     */
    public void switchChildById(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child carrying the ID is shown; an ID that matches no child hides them all.
            getChildAt(i).setVisibility(getChildAt(i).getId() == id ? View.VISIBLE : View.GONE);
        }
    }
}
