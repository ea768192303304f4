package com.lanretix.market.data;

import android.graphics.drawable.Drawable;

/**
 * 退会対象アプリ一覧の1行分のデータ.
 */
public class UnsubscribeData {
	private String name;
	private Drawable icon;
	private String provider;
	private String imageUrl;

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
}
