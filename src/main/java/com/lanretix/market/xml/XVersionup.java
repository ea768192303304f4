/*
 * Reads a versionup element into fields. The flags must, need and license are set only from the
 * exact text true or false, while version, url, dt and application_id keep their text as read. A
 * flag stays null when its element is absent or its text is anything else.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XVersionup extends XBase {
    /**
     * Boxed Boolean, so null can mean the flag was not given or not recognised, as distinct from
     * false.
     */
    public Boolean  must;
    public Boolean  need;
    public Boolean  license;
    public String   version;
    public String   url;
    public String   dt;
    public String   application_id;

    @Override
    public void selector(XmlPullParser xpp) throws AppException{
        // The name is read once, so every branch compares against the same value.
        String tag = xpp.getName();

        if( "must".equals( tag ) ) {
            final String data = XMLParser.getData( xpp );
            // The comparison is case sensitive and does not trim, so text such as TRUE or " true"
            // leaves the flag at its previous value.
            if( "true".equals(data) )
                must = true;
            else if( "false".equals(data) )
                must = false;

        } else if( "need".equals( tag ) ) {
            final String data = XMLParser.getData( xpp );
            if( "true".equals(data) )
                need = true;
            else if( "false".equals(data) )
                need = false;

        } else if( "license".equals( tag ) ) {
            final String data = XMLParser.getData( xpp );
            if( "true".equals(data) )
                license = true;
            else if( "false".equals(data) )
                license = false;

        } else if( "version".equals( tag ) ) {
            version = XMLParser.getData( xpp );

        } else if( "url".equals( tag ) ) {
            url = XMLParser.getData( xpp );

        } else if( "dt".equals( tag ) ) {
            dt = XMLParser.getData( xpp );

        } else if( "application_id".equals( tag ) ) {
            application_id = XMLParser.getData( xpp );
        }
    }

    @Override
    public String getSelfName() {
        return "versionup";
    }
}
