/*
 * Fills a record from one dl element: XMLParser.parseXML calls selector for each direct child
 * start tag, and each branch reads that child's text with getData into the field of the same name.
 * Values stay raw strings, so a missing child leaves null, an empty one gives "", and a repeated
 * one overwrites the earlier value.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XDl extends XBase {
	public String dl_url;
	public String install_location;
	public String binary_hash;
	public String delivery_root_type;
	public String dt;
	public String application_id;
	public String package_name;
	public String application_version_code;
	public String copyprotection;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		if ("dl_url".equals(TAG_NAME)) {
			dl_url = XMLParser.getData(xpp);
		} else if ("install_location".equals(TAG_NAME)) {
			install_location = XMLParser.getData(xpp);
		} else if ("binary_hash".equals(TAG_NAME)) {
			binary_hash = XMLParser.getData(xpp);
		} else if ("delivery_root_type".equals(TAG_NAME)) {
			delivery_root_type = XMLParser.getData(xpp);
		} else if ("dt".equals(TAG_NAME)) {
			dt = XMLParser.getData(xpp);
		} else if ("application_id".equals(TAG_NAME)) {
			application_id = XMLParser.getData(xpp);
		} else if ("package_name".equals(TAG_NAME)) {
			package_name = XMLParser.getData(xpp);
		} else if ("application_version_code".equals(TAG_NAME)) {
			application_version_code = XMLParser.getData(xpp);
		} else if ("copyprotection".equals(TAG_NAME)) {
			copyprotection = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		// parseXML scans forward to the first start tag carrying this name, so the record binds to
		// the first dl element it meets.
		final String TAG_SELF = "dl";
		return TAG_SELF;
	}

}
