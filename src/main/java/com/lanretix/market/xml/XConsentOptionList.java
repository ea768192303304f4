/*
 * Builds a list of XConsentOption objects from a consent_option_list element. Each consent_option
 * child is parsed into a fresh XConsentOption through XMLParser.parseXML and appended. Other tags
 * are ignored.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XConsentOptionList extends XBase {

    public static final String TAG_SELF = "consent_option_list";
    private static final String TAG_CONSENT_OPTION = "consent_option";

    public List<XConsentOption> consent_options;
    public XConsentOption consent_option;

    public XConsentOptionList() {
        super();
        // The list is created here so that selector can append without a null check, and an
        // element with no options yields an empty list.
        this.consent_options = new CopyOnWriteArrayList<XConsentOption>();
        this.consent_option = new XConsentOption();
    }

    public void selector(XmlPullParser xpp) throws AppException {

        if (TAG_CONSENT_OPTION.equals(xpp.getName())) {

            // A new XConsentOption per tag keeps entries independent. The cast requires parseXML
            // to return that type.
            XConsentOption xConsentOption = (XConsentOption)XMLParser.parseXML(xpp, new XConsentOption());
            consent_options.add(xConsentOption);
        }
    }

    public String getSelfName() {
        return TAG_SELF;
    }
}
