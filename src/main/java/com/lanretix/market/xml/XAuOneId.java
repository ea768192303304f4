/*
 * Maps an auone_id element onto two string fields, one for each recognised child tag.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XAuOneId extends XBase {
	private static final String TAG_SELF = "auone_id";
	private static final String TAG_ALIAS = "alias_auone_id";
	private static final String TAG_SYSTEM = "system_auone_id";

	public String alias_auone_id;
	public String system_auone_id;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		String name = xpp.getName();
		if (TAG_ALIAS.equals(name)) {
			alias_auone_id = XMLParser.getData(xpp);
		} else if (TAG_SYSTEM.equals(name)) {
			system_auone_id = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
