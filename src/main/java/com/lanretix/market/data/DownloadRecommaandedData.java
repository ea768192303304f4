package com.lanretix.market.data;

import android.graphics.drawable.Drawable;

/**
 * ダウンロード推奨アプリ一覧の1行分のデータ. The icon is set when its image has been fetched.
 */
public class DownloadRecommaandedData {
	private String name;
	private Drawable icon;
	private String provider;
	private String imageUrl;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
