/*
 * Holds the two text values of a webmoney_info element, webmoney_url and access_id, copied from
 * the matching child elements, and skips anything else.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XWebmoneyInfo extends XBase {
    public String   webmoney_url;
    public String   access_id;

    @Override
    public void selector(XmlPullParser xpp) throws AppException {

        if( "webmoney_url".equals( xpp.getName() ) ) {
            // A repeated child element overwrites the earlier value.
            webmoney_url = XMLParser.getData( xpp );

        } else if( "access_id".equals( xpp.getName() ) ) {
            access_id = XMLParser.getData( xpp );
        }
    }

    @Override
    public String getSelfName() {
        return "webmoney_info";
    }
}
