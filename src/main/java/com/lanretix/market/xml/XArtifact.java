/*
 * Maps an artifact_request element onto the url, mode, request_uri and redirect_uri strings.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XArtifact extends XBase {
	private static final String TAG_SELF = "artifact_request";
	private static final String TAG_URL = "url";
	private static final String TAG_MODE = "mode";
	private static final String TAG_REQUEST_URI = "request_uri";
	/**
	 * The tag is security_pw_redirect_url, but its text is stored in the field named redirect_uri.
	 */
	private static final String TAG_REDIRECT_URI = "security_pw_redirect_url";

	public String url;
	public String mode;
	public String request_uri;
	public String redirect_uri;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		String name = xpp.getName();
		if (TAG_URL.equals(name)) {
			url = XMLParser.getData(xpp);
		} else if (TAG_MODE.equals(name)) {
			mode = XMLParser.getData(xpp);
		} else if (TAG_REQUEST_URI.equals(name)) {
			request_uri = XMLParser.getData(xpp);
		} else if (TAG_REDIRECT_URI.equals(name)) {
			redirect_uri = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
