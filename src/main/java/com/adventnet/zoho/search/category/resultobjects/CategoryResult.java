/*
 * Carries one category's id, field, display name and dynamic flag, together with the facet results
 * gathered under it, and renders all of them in toString.
 */
package com.adventnet.zoho.search.category.resultobjects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Structure to hold Facet Information of Search Results categorised based on Category field and Category Id param.
 */
public class CategoryResult{

	private String categoryId,categoryField,displayName;
	private boolean isDynamicCategory;
	/**
	 * Starts empty, and getFacetList returns this same list, so facets added through it land here
	 * too.
	 */
	private List<FacetResult> facetList = new ArrayList<FacetResult>();

	public CategoryResult(String categoryId,String categoryField){
		this.categoryId = categoryId;
		this.categoryField = categoryField;
	}
	
	/**
	 * Leaves categoryField null; setCategoryField can supply it afterwards.
	 */
	public CategoryResult(String categoryId){
		this.categoryId = categoryId;
	}
	public void setCategoryField(String categoryField) {
		this.categoryField = categoryField;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isDynamicCategory() {
		return isDynamicCategory;
	}

	public void setDynamicCategory(boolean isDynamicCategory) {
		this.isDynamicCategory = isDynamicCategory;
	}

	public void addFacetResult(FacetResult facetResult){
		facetList.add(facetResult);
	}

	public List<FacetResult> getFacetList() {
		return facetList;
	}

	/**
	 * Empties the list in place, so a list taken earlier from getFacetList is emptied too.
	 */
	public void clearFacetList() {
		facetList.clear();
	}
	
	/**
	 * @return the categoryId
	 */
	public String getCategoryId() {
		return categoryId;
	}

	/**
	 * @return the categoryField
	 */
	public String getCategoryField() {
		return categoryField;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Each facet is followed by a comma, so two facets give "Facets = [a,b,]" with a trailing
	 * comma, and no facets give "Facets = []".
	 */
	public String toString(){
		String result =  "CategoryId = "+categoryId+" , CategoryField = "+categoryField+" , DisplayName = "+displayName+" , Facets = [";
		Iterator<FacetResult> facetIterator = facetList.iterator();
		while(facetIterator.hasNext()){
			result += facetIterator.next().toString()+",";
		}
		result += "]";
		return result;
	}
}
