/*
 * Holds the options for one facet request in mutable fields. Only the flag for fetching categories
 * is set at construction; the category id, traversed path, id strings and count stay null or -1
 * until their setters are called.
 */
package com.adventnet.zoho.search.category;

public class FacetConfig{
	private String categoryId =null;
	private String pathTraversed = null;
	private boolean fetchCategories;
	/**
	 * Starts at -1 rather than 0, so a count never set differs from a count of zero.
	 */
	private int categoryCount =-1;
	private String dswCategoryIds = null;
	private String categoriesToFetch =null;
	public String getCategoriesToFetch() {
		return categoriesToFetch;
	}

	public void setCategoriesToFetch(String categoriesToFetch) {
		this.categoriesToFetch = categoriesToFetch;
	}

	/**
	 * The fetch flag is the only value the constructor takes, and setFetchCategories can change it
	 * later.
	 */
	public FacetConfig(boolean isFetchCategories){
		this.fetchCategories = isFetchCategories;
	}
	
	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getPathTraversed() {
		return pathTraversed;
	}

	public void setPathTraversed(String pathTraversed) {
		this.pathTraversed = pathTraversed;
	}

	public boolean isFetchCategories() {
		return fetchCategories;
	}

	public void setCategoryCount(int categoryCount) {
		this.categoryCount = categoryCount;
	}

	public int getCategoryCount() {
		return categoryCount;
	}

	public void setFetchCategories(boolean fetchCategories) {
		this.fetchCategories = fetchCategories;
	}
	
	public void setDswCategoryIds(String dswCategoryIds) {
		this.dswCategoryIds = dswCategoryIds;
	}

	public String getDswCategoryIds() {
		return dswCategoryIds;
	}

}
