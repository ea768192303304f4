/*
 * Reads the result code, reason code, support flag and device values of a model_resp element into
 * strings, through the usual parseXML and selector pass.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XModelResponse extends XBase {
	public String rslt_cd;
	public String rsn_cd;
	public String supportKbn;
	public String device_num;
	public String device_type;

	private static final String TAG_RSLT_CD = "rslt_cd";
	private static final String TAG_RSN_CD = "rsn_cd";
	/**
	 * Matching uses equals, so only the exact capitalised SupportKbn tag fills supportKbn; a
	 * lowercase supportkbn child would be ignored.
	 */
	private static final String TAG_SUPPORT_KBN = "SupportKbn";
	private static final String TAG_DEVICE_NUM = "device_num";
	private static final String TAG_DEVICE_TYPE = "device_type";
	private static final String TAG_SELF = "model_resp";

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		// Codes stay as text, so a leading zero, as in 01, survives.
		if (TAG_RSLT_CD.equals(TAG_NAME)) {
			rslt_cd = XMLParser.getData(xpp);
		} else if (TAG_RSN_CD.equals(TAG_NAME)) {
			rsn_cd = XMLParser.getData(xpp);
		} else if (TAG_SUPPORT_KBN.equals(TAG_NAME)) {
			supportKbn = XMLParser.getData(xpp);
		} else if (TAG_DEVICE_NUM.equals(TAG_NAME)) {
			device_num = XMLParser.getData(xpp);
		} else if (TAG_DEVICE_TYPE.equals(TAG_NAME)) {
			device_type = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
