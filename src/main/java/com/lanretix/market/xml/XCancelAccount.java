/*
 * Captures the single cancel_account_flg value of a cancel_account element as text.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XCancelAccount extends XBase {

	private static final String TAG_SELF = "cancel_account";

	private static final String TAG_CANCEL_ACCOUNT_FLG = "cancel_account_flg";

	public String cancel_account_flg;

	public XCancelAccount() {
		super();
	}

	public void selector(XmlPullParser xpp) throws AppException {
		// Any other tag is ignored, so the flag stays null unless this tag appears.
		if (TAG_CANCEL_ACCOUNT_FLG.equals(xpp.getName())) {
			cancel_account_flg = XMLParser.getData(xpp);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}
}
