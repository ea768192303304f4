/*
 * Returns a fixed list of prebuilt views as rows, each exactly as given with convertView ignored,
 * and marks every row disabled so none responds to clicks.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanretix.market.data.ApplicationInfo;

import java.util.ArrayList;

/**
 * 固定ビュー（ラベル）を行として返すAdapter
 */
public class SearchHeaderAdapter extends ApplicationListAdapter {
	private ArrayList<View> mViews = null;

	public SearchHeaderAdapter(ArrayList<View> views, Context context) {
		super(context);
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public ApplicationInfo getItem(int position) {
		// No ApplicationInfo backs these rows, so every position gives null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mViews.get(position);
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
