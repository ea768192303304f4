/*
 * Collects each application child of an applications element into a list of XApplication objects,
 * each one parsed by XMLParser.parseXML.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XApplications extends XBase {
	private final static String TAG_SELF = "applications";
	private final static String TAG_APPLICATION = "application";

	/**
	 * A CopyOnWriteArrayList gives readers who iterate it a snapshot while entries are being
	 * added; each add copies the backing array.
	 */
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
