/*
 * Collects the application children of an applications_type1 element into a list. It uses the same
 * per-application parsing as XApplications but does not inherit from it.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XApplicationsType1 extends XBase{
	private final static String TAG_SELF = "applications_type1";
	private final static String TAG_APPLICATION = "application";

	public List<XApplication> applications = new CopyOnWriteArrayList<XApplication>();

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		if (TAG_APPLICATION.equals(xpp.getName())) {
			XApplication application = new XApplication();
			application = (XApplication) XMLParser.parseXML(xpp, application);
			applications.add(application);
		}

	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}
}
