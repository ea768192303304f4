package com.lanretix.market.data;

import android.graphics.drawable.Drawable;

import com.lanretix.market.util.KLog;

import java.util.List;

/**
 * カテゴリデータを保持するクラス。
 */
public class CategoryData {

    /** カテゴリID */
    private String id = null;
    /** カテゴリアイコンURL */
    private String image_url = null;
    /** カテゴリ名 */
    private String name = null;
    /** サブカテゴリの有無 */
    private boolean hasSubcategory = false;

    /** リスト件数 */
    private String application_count = null;
    /** 次のListXXXを呼び出す */
    private String next_type = null;

    /** サブカテゴリ */
    private List<CategoryData> subCategories = null;
    /** 親カテゴリ */
    private List<CategoryData> parents = null;
    /** 他カテゴリID */
    private List<String> otherCategoryIdList = null;
    /** アイコン */
    private Drawable icon = null;

    /**
     * 0 until setTimeStmap is called. It is read and written only through setTimeStmap and
     * getTimeStmap.
     */
    private long timeStamp = 0;

    /**
     * IDを取得する。
     * @return カテゴリID
     */
    public String getId() {
        return id;
    }

    /**
     * IDを設定する。
     * @param id カテゴリID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * カテゴリアイコンURLを取得する。
     * @return カテゴリアイコンURL
     */
    public String getImageUrl() {
        return image_url;
    }

    /**
     * カテゴリアイコンURLを設定する。
     * @param image_url カテゴリアイコンURL
     */
    public void setImageUrl(String image_url) {
        this.image_url = image_url;
    }

    /**
     * カテゴリ名を取得する。
     * @return カテゴリ名
     */
    public String getName() {
        return name;
    }

    /**
     *カテゴリ名を設定する。
     * @param name カテゴリ名
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * サブカテゴリの有無を取得する。
     * @return サブカテゴリがある場合はtrue
     */
    public boolean hasSubcategory() {
        return this.hasSubcategory;
    }

    /**
     * サブカテゴリの有無を設定する。
     * @param hasSubcategory サブカテゴリがある場合はtrue
     */
    public void setSubcategory(boolean hasSubcategory) {
        // This flag is set separately and does not depend on whether subCategories is null or
        // empty.
        this.hasSubcategory = hasSubcategory;
    }

    /**
     * アイコンを設定する。
     * @param img アイコン
     */
    public void setIcon(Drawable img)
    {
        // Null is accepted and stored; it is only logged.
        icon = img;

        if(img == null)
        {
            KLog.i("CategoryData", "#### NULL! ####");
        }
    }

    /**
     * アイコンを取得する。
     * @return アイコン
     */
    public Drawable getIcon()
    {
        return icon;
    }

    /**
     * 他カテゴリID一覧設定。
     * @param list 他カテゴリID一覧
     */
    public void setOtherCategoryIdList(List<String> list)
    {
        // The list is stored as given, not copied, so later changes by the caller show through.
        otherCategoryIdList = list;
    }

    /**
     * 他カテゴリID一覧取得。
     * @return 他カテゴリID一覧
     */
    public List<String> getOtherCategoryIdList()
    {
        return otherCategoryIdList;
    }

    /**
     * サブカテゴリを設定する。
     * @param list サブカテゴリ
     */
    public void setSubCategories(List<CategoryData> list)
    {
        // Stored as given, not copied. getSubCategoryies returns this same list.
        subCategories = list;
    }

    /**
     * サブカテゴリを取得する。
     * @return サブカテゴリ
     */
    public List<CategoryData> getSubCategoryies()
    {
        return subCategories;
    }

    /**
     * 親カテゴリを取得する。
     * @return 親カテゴリ
     */
    public List<CategoryData> getParents() {
        return parents;
    }

    /**
     * 親カテゴリを設定する。
     * @param parents 親カテゴリ
     */
    public void setParents(List<CategoryData> parents) {
        // Stored as given, not copied.
        this.parents = parents;
    }

    /**
     * リスト件数を設定する。
     * @param application_count リスト件数
     */
    public void setApplicationCount(String application_count) {
        // Kept as the received string; it is not parsed or checked here.
        this.application_count = application_count;
    }

    /**
     * リスト件数を取得する。
     * @return リスト件数
     */
    public String getApplicationCount() {
        return application_count;
    }

    /**
     * 次のListXXXを呼び出す。
     * @param next_type 次のListXXX。
     */
    public void setNextType(String next_type) {
        this.next_type = next_type;
    }

    /**
     * 次のListXXXを呼び出す。
     * @return 次のListXXX。
     */
    public String getNextType() {
        return next_type;
    }

    /**
     * TimeStmapを設定する。
     * @param timeStmap TimeStmap
     */
    public void setTimeStmap(long timeStmap) {
        this.timeStamp = timeStmap;
    }

    /**
     * TimeStmapを取得する。
     * @return TimeStmap
     */
    public long getTimeStmap() {
        return this.timeStamp ;
    }

}
