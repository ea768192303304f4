/*
 * Collects each advertisement child of an advertisements element into a list, parsing every one
 * into its own XAdvertisement.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XAdvetisements extends XBase {
	private final static String TAG_SELF = "advertisements";
	private final static String TAG_ADVERTISEMENT = "advertisement";
	
	/**
	 * The field is final, so the list is filled in place and never replaced; it stays empty when
	 * no advertisement child appears.
	 */
	public final List<XAdvertisement> advertisements = new ArrayList<XAdvertisement>();

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		if (TAG_ADVERTISEMENT.equals(xpp.getName())) {
			XAdvertisement advertisement = new XAdvertisement();
			// The object returned by parseXML replaces the fresh instance, and a null result is
			// dropped rather than added.
			advertisement = (XAdvertisement) XMLParser.parseXML(xpp,
					advertisement);
			if(null != advertisement) {
				advertisements.add(advertisement);
			}
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}
}
