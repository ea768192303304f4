/*
 * Builds a list of XConsent objects from a consent_list element. Each consent child is parsed into
 * a fresh XConsent through XMLParser.parseXML and appended in document order.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XConsentList extends XBase {

    public static final String TAG_SELF = "consent_list";
    private static final String TAG_CONSENT = "consent";

    public List<XConsent> consents;

    public XConsentList() {
        super();
        // The list is created here, so an element with no consent tags yields an empty list, not
        // null.
        this.consents = new CopyOnWriteArrayList<XConsent>();
    }

    public void selector(XmlPullParser xpp) throws AppException {

        if (TAG_CONSENT.equals(xpp.getName())) {

            // Each call builds a new XConsent, so consents never share state.
            XConsent xConsent = (XConsent)XMLParser.parseXML(xpp, new XConsent());
            consents.add(xConsent);
        }
    }

    public String getSelfName() {
        return TAG_SELF;
    }
}
