/*
 * Reuses the parsing logic of XApplications but binds it to an install_applications element.
 */
package com.lanretix.market.xml;

/**
 * インストール済みアプリの一覧格納クラス
 */
public class XInstallApplications extends XApplications {
	private static final String TAG_SELF = "install_applications";

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}
}
