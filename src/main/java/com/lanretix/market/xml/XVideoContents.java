/*
 * Fills a video_contents record from its child elements. Text children such as title, synopsis,
 * category, URLs and dates are copied as strings. cast_staff_info and genre_info are parsed into
 * their own objects by XMLParser.parseXML. Names are tested in turn, the first match wins, and
 * unknown names are ignored.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XVideoContents extends XBase {

    public String            title;
    public XCastStaffInfo    cast_staff_info;
    public String            synopsis;
    public XGenreInfo        genre_info;
    public String            category;
    /**
     * This field and search_flg, start_date and end_date stay raw strings, and nothing here parses
     * them into numbers, flags or dates.
     */
    public String            age_restriction;
    public String            videopass_id;
    public String            thumbnail_url;
    public String            search_flg;
    public String            start_date;
    public String            end_date;

    @Override
    public void selector(XmlPullParser xpp) throws AppException {
        if ( "title".equals(xpp.getName()) ) {
            title = XMLParser.getData( xpp );
        } else if ( "cast_staff_info".equals(xpp.getName()) ) {
            // A new XCastStaffInfo is built for each occurrence, so a repeated element replaces
            // the earlier object rather than merging into it.
            cast_staff_info = (XCastStaffInfo)XMLParser.parseXML( xpp , new XCastStaffInfo() );
        } else if ( "synopsis".equals(xpp.getName()) ) {
            synopsis = XMLParser.getData( xpp );
        } else if ( "genre_info".equals(xpp.getName()) ) {
            // The same holds for genre_info: each occurrence gets a new XGenreInfo that replaces
            // the earlier one.
            genre_info = (XGenreInfo)XMLParser.parseXML( xpp , new XGenreInfo() );
        } else if ( "category".equals(xpp.getName()) ) {
            category = XMLParser.getData( xpp );
        } else if ( "age_restriction".equals(xpp.getName()) ) {
            age_restriction = XMLParser.getData( xpp );
        } else if ( "videopass_id".equals(xpp.getName()) ) {
            videopass_id = XMLParser.getData( xpp );
        } else if ( "thumbnail_url".equals(xpp.getName()) ) {
            thumbnail_url = XMLParser.getData( xpp );
        } else if ( "search_flg".equals(xpp.getName()) ) {
            search_flg = XMLParser.getData( xpp );
        } else if ( "start_date".equals(xpp.getName()) ) {
            start_date = XMLParser.getData( xpp );
        } else if ( "end_date".equals(xpp.getName()) ) {
            end_date = XMLParser.getData( xpp );
        }
    }

    @Override
    public String getSelfName() {
        return "video_contents";
    }
}
