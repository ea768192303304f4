/*
 * Copies a parsed XVideoContents into an object that is only read afterwards, since every field is
 * private and has a getter but no setter. The nested cast and genre elements are flattened into
 * five numbered fields each, and category and search_flg are parsed into ints. A null source
 * leaves all strings null and both ints 0.
 */
package com.lanretix.market.data;

import com.lanretix.market.xml.XVideoContents;

/**
 * XMLにある動画コンテンツ情報をVideoContentsのデータに変換するクラス
 *
 */
public class VideoContents {

    private String title;
    private String cast_staff1;
    private String cast_staff2;
    private String cast_staff3;
    private String cast_staff4;
    private String cast_staff5;
    private String age_restriction;
    /**
     * start_date and end_date keep the text from the XML as it is, with no parsing or format
     * check.
     */
    private String end_date;
    private String genre1;
    private String genre2;
    private String genre3;
    private String genre4;
    private String genre5;
    private String start_date;
    private String synopsis;
    private String thumbnail_url;

    private String videopass_id;

    /**
     * These hold parsed ints, where 0 covers both an explicit 0 and a missing or unparsable value.
     */
    private int category;
    private int searchFlg;

    /**
     * The constructor is the only place where fields are set; a field whose XML element is missing
     * stays null.
     */
    public VideoContents(XVideoContents xVideoContents){

        if (xVideoContents == null){
            return;
        }

        this.title = xVideoContents.title;

        // When the cast element is absent, all five cast fields stay null. The genre block below
        // follows the same rule.
        if (xVideoContents.cast_staff_info != null){
            this.cast_staff1 = xVideoContents.cast_staff_info.cast_staff1;
            this.cast_staff2 = xVideoContents.cast_staff_info.cast_staff2;
            this.cast_staff3 = xVideoContents.cast_staff_info.cast_staff3;
            this.cast_staff4 = xVideoContents.cast_staff_info.cast_staff4;
            this.cast_staff5 = xVideoContents.cast_staff_info.cast_staff5;
        }
        this.synopsis = xVideoContents.synopsis;

        if (xVideoContents.genre_info != null){
            this.genre1 = xVideoContents.genre_info.genre1;
            this.genre2 = xVideoContents.genre_info.genre2;
            this.genre3 = xVideoContents.genre_info.genre3;
            this.genre4 = xVideoContents.genre_info.genre4;
            this.genre5 = xVideoContents.genre_info.genre5;
        }
        this.age_restriction = xVideoContents.age_restriction;

        this.videopass_id = xVideoContents.videopass_id;

        this.thumbnail_url = xVideoContents.thumbnail_url;
        this.start_date = xVideoContents.start_date;
        this.end_date = xVideoContents.end_date;

        this.category = setIntValue(xVideoContents.category);
        this.searchFlg = setIntValue(xVideoContents.search_flg);

    }

    /**
     * タイトルを取得する
     */
    public String getTitle() {
        return title;
    }

    /**
     * cast_staff1を取得する
     */
    public String getCast_staff1() {
        return cast_staff1;
    }

    /**
     * cast_staff2を取得する
     */
    public String getCast_staff2() {
        return cast_staff2;
    }

    /**
     * cast_staff3を取得する
     */
    public String getCast_staff3() {
        return cast_staff3;
    }

    /**
     * cast_staff4を取得する
     */
    public String getCast_staff4() {
        return cast_staff4;
    }

    /**
     * cast_staff5を取得する
     */
    public String getCast_staff5() {
        return cast_staff5;
    }

    /**
     * 年齢制限を取得する
     */
    public String getAge_restriction() {
        return age_restriction;
    }

    /**
     * 配信終了日を取得する
     */
    public String getEnd_date() {
        return end_date;
    }

    /**
     * genre1を取得する
     */
    public String getGenre1() {
        return genre1;
    }

    /**
     * genre2を取得する
     */
    public String getGenre2() {
        return genre2;
    }

    /**
     * genre3を取得する
     */
    public String getGenre3() {
        return genre3;
    }

    /**
     * genre4を取得する
     */
    public String getGenre4() {
        return genre4;
    }

    /**
     * genre5を取得する
     */
    public String getGenre5() {
        return genre5;
    }

    /**
     * 配信開始日を取得する
     */
    public String getStart_date() {
        return start_date;
    }

    /**
     * 概要を取得する
     */
    public String getSynopsis() {
        return synopsis;
    }

    /**
     * サムネイルURLを取得する
     */
    public String getThumbnail_url() {
        return thumbnail_url;
    }

    /**
     * ビデオパスIDを取得する
     */
    public String getVideopass_id() {
        return videopass_id;
    }

    /**
     * カテゴリを取得する
     */
    public int getCategory() {
        return category;
    }

    /**
     * 検索フラグを取得する
     */
    public int getSearchFlg() {
        return searchFlg;
    }


    /**
     * Parses str with Integer.parseInt and turns any exception into 0. Examples: "12" gives 12 and
     * "-3" gives -3, while null, "", " 1" (parseInt does not trim) and "2147483648" (beyond int
     * range) all give 0.
     */
    private int setIntValue(String str) {

        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return 0;
        }
    }
}
