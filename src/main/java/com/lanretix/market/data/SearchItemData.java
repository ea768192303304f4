package com.lanretix.market.data;

import android.graphics.drawable.Drawable;

/**
 * 検索候補リストの1行分のデータ.
 */
public class SearchItemData {
	private String id;
	private String name;
	private Drawable icon;
	private boolean incremental;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public boolean getIncremental() {
		return incremental;
	}

	public void setIncremental(boolean incremental) {
		this.incremental = incremental;
	}
}
