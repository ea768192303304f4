/*
 * Lists the package names found in the package_name children of an installer_app element, one
 * entry per element, in document order.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * インストーラーパッケージ名の一覧格納クラス
 */
public class XInstallerApp extends XBase {
	public List<String> packages = new CopyOnWriteArrayList<String>();

	private static final String TAG_PACKAGE_NAME = "package_name";
	private static final String TAG_SELF = "installer_app";

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		// Duplicate names are not merged, and an empty element adds the empty string.
		if (TAG_PACKAGE_NAME.equals(TAG_NAME)) {
			String pkg = XMLParser.getData(xpp);
			packages.add(pkg);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}
}
