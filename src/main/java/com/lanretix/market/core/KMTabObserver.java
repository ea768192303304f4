/*
 * Operations a tab-managing host offers to the activities it hosts: adding tabs with or without
 * animation or a result code, changing, replacing and popping tabs, passing a result intent,
 * requesting focus and reading the last activity's title.
 */
package com.lanretix.market.core;

import android.content.Intent;

import com.lanretix.market.exception.CriticalException;

/**
 * タブ管理側の処理を、
 * KMTabSubjectActivityから呼び出すためのインターフェイス
 */
public interface KMTabObserver {

	public boolean addTab(Intent intent) throws Throwable;

	public boolean changeTab(Intent intent, int exitID, int enterID, int viewID,boolean flag) throws Throwable;

	public boolean addTabWithoutAnimation(Intent intent) throws Throwable;

	public boolean addTab(Intent intent, int resultCode) throws Throwable;

	public KMTabSubjectActivity getNewActivity();

	public boolean replaceTab(Intent previousActivity) throws Throwable;

	public void replaceTabForId(int id);

	/**
	 * The two pop methods declare only CriticalException, while the add, change and replace calls
	 * declare Throwable, so callers of those must catch broadly.
	 */
	public boolean popTab() throws CriticalException;

	public boolean popTabWithoutAnim() throws CriticalException;

	public void requestFocus();

	public void setResultIntent(Intent intent);

	public String getLastActivityTitle();
}
