/*
 * Maps a user_information element onto typed fields. selector checks the parser's current element
 * name and takes one of two paths: informations, purposes and destinations are parsed into new
 * objects through XMLParser.parseXML, while detail_url and policy_version keep their text.
 * Unmatched names leave every field untouched.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XUserInformation extends XBase {
    /**
     * Public constant that getSelfName returns, so other code can use the same tag name.
     */
    public static final String TAG_SELF                     = "user_information";

    public XInformations    informations;
    public XPurposes        purposes;
    public XDestinations    destinations;
    public String           detail_url;
    public String           policy_version;

    @Override
    public void selector(XmlPullParser xpp) throws AppException {

        // The field holds the fresh instance already while it is being parsed
        if( "informations".equals( xpp.getName() ) ) {
            // The cast result replaces the instance assigned in the argument, so if parseXML
            // returns null the field ends up null.
            informations = (XInformations)XMLParser.parseXML( xpp, informations = new XInformations() );

        } else if( "purposes".equals( xpp.getName() ) ) {
            purposes = (XPurposes)XMLParser.parseXML( xpp, purposes = new XPurposes() );

        } else if( "destinations".equals( xpp.getName() ) ) {
            destinations = (XDestinations)XMLParser.parseXML( xpp, destinations = new XDestinations() );

        } else if( "detail_url".equals( xpp.getName() ) ) {
            detail_url = XMLParser.getData( xpp );

        } else if( "policy_version".equals( xpp.getName() ) ) {
            policy_version = XMLParser.getData( xpp );
        }
    }

    @Override
    public String getSelfName() {
        return TAG_SELF;
    }
}
