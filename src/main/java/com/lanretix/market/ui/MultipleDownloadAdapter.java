package com.lanretix.market.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * ラベルと複数のAdapterを順に連結して一つのリストにするAdapter
 */
public class MultipleDownloadAdapter extends BaseAdapter {
	protected ArrayList<ListAdapter> adapterList = new ArrayList<ListAdapter>();

	public void addAdapter(ListAdapter adapter) {
		adapterList.add(adapter);
	}

	public void addLabel(View v) {
		ArrayList<View> viewArray = new ArrayList<View>(1);
		viewArray.add(v);
		addAdapter(new SearchHeaderAdapter(viewArray, v.getContext()));
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter adapter : adapterList) {
			count += adapter.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		for (ListAdapter adapter : adapterList) {
			int count = adapter.getCount();
			if (position < count) {
				return adapter.getItem(position);
			}
			position -= count;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (ListAdapter adapter : adapterList) {
			int count = adapter.getCount();
			if (position < count) {
				return adapter.getItemId(position);
			}
			position -= count;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter adapter : adapterList) {
			int count = adapter.getCount();
			if (position < count) {
				return adapter.getView(position, convertView, parent);
			}
			position -= count;
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter adapter : adapterList) {
			count += adapter.getViewTypeCount();
		}
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int type = 0;
		for (ListAdapter adapter : adapterList) {
			int count = adapter.getCount();
			if (position < count) {
				return type + adapter.getItemViewType(position);
			}
			position -= count;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (ListAdapter adapter : adapterList) {
			int count = adapter.getCount();
			if (position < count) {
				return adapter.isEnabled(position);
			}
			position -= count;
		}
		return false;
	}
}
