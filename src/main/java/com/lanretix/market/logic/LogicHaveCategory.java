/*
 * Converts category entries from a parsed response into CategoryData and registers them with the
 * shared CategoryManager held by DataManager. It records child, parent and other-category links
 * for one category id. categorySetting is the entry point: it handles children first, then the
 * other-category id list, then parents, and passes each category list through addXCategories. The
 * background step returns its parameter unchanged, so the work happens only when these public
 * methods are called directly.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.CategoryData;
import com.lanretix.market.data.CategoryManager;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.xml.XCategory;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * カテゴリデータN階層をcategoryManagerに保持させるロジック.
 *
 */
public class LogicHaveCategory extends LogicBase {

	/**
	 * カテゴリーデータをCategoryManager上にも保存
	 * @param categories カテゴリー名称とカテゴリーIDのリスト
	 */
	public List<CategoryData> addXCategories(List<XCategory> categories){
		ArrayList<CategoryData> cds = new ArrayList<CategoryData>();
		// Null entries are skipped, so the returned list can be shorter than the input.
		for(int i=0;i<categories.size();i++){
			XCategory xc = categories.get(i);
			if(xc != null){
				CategoryData data=new CategoryData();
				data.setId(xc.category_id);
				data.setImageUrl(xc.category_image_url);
				data.setName(xc.category_name);
				// Only the string "true", in any letter case, gives true. Null or any other text
				// gives false.
				data.setSubcategory("true".equalsIgnoreCase(xc.has_subcategory));
				data.setApplicationCount(xc.application_count);
				data.setNextType(xc.next_type);
				CategoryManager cm = DataManager.getInstance().categoryManager;
				// An unknown id is always stored. A known id is overwritten only when the new
				// entry has a non-empty image URL, so a later entry without an image keeps the
				// stored one. The returned list holds the new object either way.
				if(cm.getCategoryData(data.getId()) == null){
					cm.putCategoryData(data);
				}else{
					if(data.getImageUrl() != null && data.getImageUrl().length() > 0){
						cm.putCategoryData(data);
					}
				}
				cds.add(data);
			}
		}
		return cds;
	}

	/**
	 * カテゴリー画面の表示に必要な情報をcategoryManagerに保持させる.
	 * @param response XmlRootデータ
	 * @param categoryId カテゴリーID
	 * @return カテゴリーID
	 */
	public String categorySetting(XRoot response,String categoryId){
		List<CategoryData> childCds = null;
		//子データセット
		if(response.categories != null && response.categories.categories != null && response.categories.categories.size()>0){
			List<CategoryData> cds = null;
			cds = addXCategories(response.categories.categories);
			// Kept so the children can still be linked if categoryId has to be derived from the
			// parents later.
			childCds = cds;
			// With a null categoryId the children are linked once an id is derived from the
			// parents below.
			if (categoryId != null) {
				//カテゴリーデータから子カテゴリーデータを検索してセット
				CategoryManager cm = DataManager.getInstance().categoryManager;
				cm.setSubcategories(categoryId, cds);
			}
		}
		//other_category(カテゴリーから全アプリ、その他アプリ)
		if (response.other_category != null && response.other_category.category_id_list != null && response.other_category.category_id_list.category_id_list != null) {
			List<String> catIdList = response.other_category.category_id_list.category_id_list;
			CategoryManager cm = DataManager.getInstance().categoryManager;
			// This step runs before the parent block, so it uses categoryId as passed in, not an
			// id derived from the parents.
			cm.setOtherCategoryIdList(categoryId, catIdList);
		}
		//親データセット
		if(response.parents != null && response.parents.categories != null && response.parents.categories.size()>0){
			List<CategoryData> cds = addXCategories(response.parents.categories);
			if (categoryId == null) {
				// The last parent supplies the id. For example, parents [A, B, C] give C's id, and
				// the children saved earlier are then linked under it.
				CategoryData cd = cds.get(cds.size() - 1);
				if (cd != null ) categoryId = cd.getId();
				if (childCds != null && categoryId != null) {
					DataManager.getInstance().categoryManager.setSubcategories(categoryId, childCds);
				}
			}
			CategoryManager cm = DataManager.getInstance().categoryManager;
			// Uses the final categoryId, either the one passed in or the one derived above.
			cm.setParents(categoryId, cds);
		}
		// Returns the derived id when the caller passed null and parents were present. Otherwise
		// it returns the argument unchanged.
		return categoryId;
	}

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {
		return param;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
	}
}
