package com.lanretix.market.data;

import android.graphics.drawable.Drawable;

/**
 * 一括ダウンロード対象アプリ一覧の1行分のデータ.
 */
public class DownloadAppData {
	private String id;
	private String name;
	private String creator;
	private String imageUrl;
	private String dataSize;
	private Drawable icon;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDataSize() {
		return dataSize;
	}

	public void setDataSize(String dataSize) {
		this.dataSize = dataSize;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}
