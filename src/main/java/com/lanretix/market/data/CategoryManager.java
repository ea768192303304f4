/*
 * Holds CategoryData objects in a map keyed by category ID, seeded at construction with an empty
 * main category under "000". A null ID in lookups resolves to that main entry. The setters for
 * sub, parent and other-ID lists change a category only if its ID is registered and otherwise do
 * nothing.
 */
package com.lanretix.market.data;

import java.util.HashMap;
import java.util.List;

/**
 * カテゴリーデータの管理を行う。
 */
public class CategoryManager {


    /** メインカテゴリID */
    public static final String ID_MAIN_CATEGORY = "000";

    /**
     * Putting a category whose ID is already present replaces the earlier entry.
     */
    HashMap<String, CategoryData> categories = new HashMap<String, CategoryData>();

    /**
     * コンストラクタ。
     */
    public CategoryManager() {
        CategoryData category = new CategoryData();
        category.setId(ID_MAIN_CATEGORY);
        categories.put(category.getId(), category);
    }

    public void cleanup()
    {
        // Mainは残す
        if(1 >= categories.size()){
            return;
        }

        // Clearing and re-adding keeps the same main CategoryData instance, with its lists and
        // icon, while every other entry is dropped.
        CategoryData mainCategory = categories.get(ID_MAIN_CATEGORY);
        categories.clear();
        categories.put(ID_MAIN_CATEGORY, mainCategory);
    }

    /**
     * カテゴリデータを登録する。
     * @param category カテゴリデータ
     */
    public void putCategoryData(CategoryData category) {
        categories.put(category.getId(), category);
    }

    /**
     * カテゴリデータを取得する。
     * @param id カテゴリID
     * @return カテゴリデータ
     */
    public CategoryData getCategoryData(String id) {
        // A null ID means the main category.
        if(null == id){
            return categories.get(ID_MAIN_CATEGORY);
        }else{
            return categories.get(id);
        }
    }

    /**
     * 指定したカテゴリの他カテゴリIDリストを取得する。
     * @param categoryId カテゴリID
     * @return 他カテゴリIDリスト
     */
    public List<String> getOtherCategoryIdList(String categoryId) {
        // Returns null both for an unknown ID and for a known category whose list was never set.
        CategoryData category = getCategoryData(categoryId);
        if(null != category)
        {
            return category.getOtherCategoryIdList();
        }
        return null;
    }

    /**
     * 指定したカテゴリの他カテゴリIDリストを設定する。
     * @param categoryId カテゴリID
     * @param list 他カテゴリIDリスト
     */
    public void setOtherCategoryIdList(String categoryId, List<String> list)
    {
        CategoryData category = getCategoryData(categoryId);

        if(null != category)
        {
            category.setOtherCategoryIdList(list);
        }
    }

    /**
     * カテゴリーのサブカテゴリーを設定する。
     * @param categoryId カテゴリHashMapのキーとなるID。
     * @param subCategory サブカテゴリ
     */
    public void setSubcategories(String categoryId, List<CategoryData> subCategory) {
        CategoryData category = getCategoryData(categoryId);

        if(null != category){
            category.setSubCategories(subCategory);
        }
    }

    /**
     * カテゴリーの親カテゴリーを設定する。
     * @param categoryId カテゴリHashMapのキーとなるID。
     * @param parents 親カテゴリ
     */
    public void setParents(String categoryId, List<CategoryData> parents) {
        CategoryData category = getCategoryData(categoryId);
        if (null != category) {
            category.setParents(parents);
        }

    }
}
