/*
 * Maps one consent_option element onto its option id and contents text. XConsentOptionList builds
 * one instance per consent_option tag.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XConsentOption extends XBase {

    public static final String TAG_SELF = "consent_option";
    private static final String TAG_CONSENT_OPTION_ID = "consent_option_id";
    private static final String TAG_CONSENT_CONTENTS = "consent_contents";

    public String consent_option_id;
    public String consent_contents;

    public XConsentOption() {
        super();
    }

    public void selector(XmlPullParser xpp) throws AppException {

        // Both values are stored as strings from getData, and any other tag leaves the object
        // unchanged.
        if (TAG_CONSENT_OPTION_ID.equals(xpp.getName())) {
            consent_option_id = XMLParser.getData(xpp);
        }
        else if (TAG_CONSENT_CONTENTS.equals(xpp.getName())) {
            consent_contents = XMLParser.getData(xpp);
        }
    }

    /**
     * Returns consent_option, the same string XConsentOptionList matches before creating an
     * instance.
     */
    public String getSelfName() {
        return TAG_SELF;
    }
}
