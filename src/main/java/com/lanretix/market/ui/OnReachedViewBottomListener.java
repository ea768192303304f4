/*
 * Callback interface with one method that takes no arguments, for notice that a view's bottom was
 * reached.
 */
package com.lanretix.market.ui;

public interface OnReachedViewBottomListener {
    public void onReachedViewBottom();
}
