package com.lanretix.market.ui;

/**
 * Implemented by whatever handles a pick from the sort menu.
 */
public interface OnSortSelectListener {
    /**
     * ソートメニューから項目を選択した際に呼び出されるコールバック<br>
     * 
     * @param itemId 項目のID
     */
    public void OnSortSelectedItem(int itemId);
}
