/*
 * Collects the text of each warning child element, in order, into a list of strings, and ignores
 * other element names.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XWarnings extends XBase {
    /**
     * Duplicates are kept, and the copy-on-write list lets readers iterate while entries are
     * added.
     */
    public List<String> warnings = new CopyOnWriteArrayList<>();

    @Override
    public void selector( XmlPullParser xpp ) throws AppException {

        if( "warning".equals( xpp.getName() ) ) {
            final String data = XMLParser.getData( xpp );
            warnings.add( data );
        }
    }

    @Override
    public String getSelfName() {
        return "warnings";
    }
}
