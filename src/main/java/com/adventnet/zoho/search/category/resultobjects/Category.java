/*
 * Gathers category results and category paths in two lists that start empty. The getters return
 * these same lists, so changes made through them change this object.
 */
package com.adventnet.zoho.search.category.resultobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * List of CategoryResult objects.
 */

public class Category extends CategoryResultObject {
	
	private List <CategoryResult> categoryList  = new ArrayList<CategoryResult>();
	private List <CategoryPath> categoryPathList = new ArrayList<CategoryPath>();
	
	public void addCategory(CategoryResult category) {
		categoryList.add(category);
	}

	public List<CategoryResult> getCategoryList() {
		return categoryList;
	}

	/**
	 * Replaces the path list outright; later addCategoryPath calls append to the list passed in,
	 * and throw if it is null.
	 */
	public void setCategoryPath(List<CategoryPath> categoryPathList) {
		this.categoryPathList = categoryPathList;
	}

	public void addCategoryPath(CategoryPath categoryPath) {
		categoryPathList.add(categoryPath);
	}

	public List<CategoryPath> getCategoryPathList() {
		return categoryPathList;
	}
	
}
