/*
 * Maps one consent element onto four strings and a nested option list. Scalar tags store the text
 * from XMLParser.getData. A consent_option_list tag starts a nested parse into XConsentOptionList,
 * which reuses the same parser. Unset fields stay null, and other tags are ignored.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XConsent extends XBase {

    /**
     * Public, unlike the other tag constants, so code outside the class can read the element name.
     */
    public static final String TAG_SELF = "consent";
    private static final String TAG_CONSENT_TYPE = "consent_type";
    private static final String TAG_CONSENT_OPTION_LIST = "consent_option_list";
    private static final String TAG_PURPOSE = "purpose";
    private static final String TAG_DESTINATION = "destination";
    private static final String TAG_CONSENT_HASH = "consent_hash";

    public String consent_type;
    /**
     * Stays null unless a consent_option_list tag appears.
     */
    public XConsentOptionList consent_option_list;
    public String purpose;
    public String destination;
    public String consent_hash;

    public XConsent() {
        super();
    }

    public void selector(XmlPullParser xpp) throws AppException {

        if (TAG_CONSENT_TYPE.equals(xpp.getName())) {
            consent_type = XMLParser.getData(xpp);
        }
        else if (TAG_CONSENT_OPTION_LIST.equals(xpp.getName())) {

            // A new XConsentOptionList is handed to parseXML, and the field takes the returned
            // object. The cast fails with ClassCastException if another type comes back.
            consent_option_list = new XConsentOptionList();
            consent_option_list = (XConsentOptionList)XMLParser.parseXML(xpp, consent_option_list);
        }
        else if (TAG_PURPOSE.equals(xpp.getName())) {
            purpose = XMLParser.getData(xpp);
        }
        else if (TAG_DESTINATION.equals(xpp.getName())) {
            destination = XMLParser.getData(xpp);
        }
        else if (TAG_CONSENT_HASH.equals(xpp.getName())) {
            // consent_hash is stored exactly as received, with no checking or computing in this
            // class.
            consent_hash = XMLParser.getData(xpp);
        }
    }

    public String getSelfName() {
        return TAG_SELF;
    }
}
