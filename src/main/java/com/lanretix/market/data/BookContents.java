/*
 * Value object that copies one book content item from a parsed XBookContents into named fields.
 * The unlimited and search flags arrive as strings and are stored as ints.
 */
package com.lanretix.market.data;

import com.lanretix.market.xml.XBookContents;

public class BookContents {

    /**
     * bookContents.productId
     * 商品・コンテンツID
     */
    public String productId;

    /**
     * bookContents.collection_name
     * コレクション名
     */
    public String collectionName;

    /**
     * bookContents.contentsName
     * タイトル名
     */
    public String contentsName;

    /**
     * bookContents.publisher
     * 著者・販社名
     */
    public String publisher;

    /**
     * bookContents.categoryName
     * カテゴリ
     */
    public String categoryName;

    /**
     * bookContents.genre
     * ジャンルID
     */
    public String genre;

    /**
     * bookContents.genreName
     * ジャンル名
     */
    public String genreName;

    /**
     * bookContents.author
     * 著者
     */
    public String author;

    /**
     * bookContents.summary
     * 内容紹介
     */
    public String summary;

    /**
     * bookContents.destinationUrl
     * コンテンツURL
     */
    public String destinationUrl;

    /**
     * bookContents.thumbnailUrl
     * サムネイルURL
     */
    public String thumbnailUrl;

    /**
     * bookContents.series
     * シリーズ名
     */
    public String series;

    /**
     * bookContents.saleStartDate
     * サービス開始日時
     */
    public String saleStartDate;

    /**
     * bookContents.saleEndDate
     * サービス終了日時
     */
    public String saleEndDate;

    /**
     * 無期限フラグ
     */
    private int unlimitedFlg;

    /**
     * bookContents.searchFlg
     * 検索対象フラグ
     */
    private int searchFlg;


    public BookContents(XBookContents data) {
        // With null data every field keeps its default: Strings stay null and both flags stay 0.
        if (data == null) {
            return;
        }
        productId = data.product_id;
        collectionName = data.collection_name;
        contentsName = data.contents_name;
        publisher = data.publisher;
        categoryName = data.category_name;
        genre = data.genre;
        genreName = data.genre_name;
        author = data.author;
        summary = data.summary;
        destinationUrl = data.destination_url;
        thumbnailUrl = data.thumbnail_url;
        series = data.series;
        saleStartDate = data.sale_start_date;
        saleEndDate = data.sale_end_date;
        // Flags that are missing or non-numeric become 0 through setIntValue.
        unlimitedFlg = setIntValue(data.unlimited_flg);
        searchFlg = setIntValue(data.search_flg);
    }

    public String getProductId() {
        return productId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getContentsName() {
        return contentsName;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getGenre() {
        return genre;
    }

    public String getGenreName() {
        return genreName;
    }

    public String getAuthor() {
        return author;
    }

    public String getSummary() {
        return summary;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getSeries() {
        return series;
    }

    public String getSaleStartDate() {
        return saleStartDate;
    }

    public String getSaleEndDate() {
        return saleEndDate;
    }

    public int getUnlimitedFlg() {
        return unlimitedFlg;
    }

    public int getSearchFlg() {
        return searchFlg;
    }

    /**
     * Catching Exception covers both null, where parseInt throws NumberFormatException, and
     * non-numeric text: "1" gives 1, while "" or null gives 0.
     */
    private int setIntValue(String str) {
        int ret = 0;
        try{
            ret = Integer.parseInt(str);
        }catch (Exception e) {
            ret = 0;
        }
        return ret;
    }
}
