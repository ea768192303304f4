/*
 * Holds the nickname text of a user element: selector copies the text of a nickname child and
 * ignores every other element name.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XUser extends XBase {
    public String nickname;

    @Override
    public void selector( XmlPullParser xpp ) throws AppException {

        if( "nickname".equals( xpp.getName() ) ) {
            // A repeated nickname element overwrites the earlier value.
            nickname = XMLParser.getData( xpp );
        }
    }

    @Override
    public String getSelfName() {
        return "user";
    }
}
