/*
 * Holder for a vector search request: the field to search, the query vector as a string, and an
 * optional filter query. The two-argument constructor leaves the filter null. getSearchQueryHolder
 * builds its holder from the filter query alone, so the vector field and vector string reach the
 * search only through their getters.
 */
package com.adventnet.zoho.agent;

import com.adventnet.zoho.search.SearchQueryHolder;

public class OPVectorSearchInputQueryObject extends OPInputQueryObject {

  private String filterQuery;
  private String vectorField;
  private String vectorStringQuery=null;

  public OPVectorSearchInputQueryObject(String vectorField,String vectorStringQuery)
  {
    this.vectorField=vectorField;
    this.vectorStringQuery=vectorStringQuery;
  }

  public OPVectorSearchInputQueryObject(String vectorField,String vectorQueryStr, String filterQuery) {
    this.vectorField = vectorField;
    this.vectorStringQuery=vectorQueryStr;
    this.filterQuery = filterQuery;
  }


  public String getFilterQuery() {
    return filterQuery;
  }

  public void setFilterQuery(String filterQuery) {
    this.filterQuery = filterQuery;
  }

  public String getVectorField() {
    return vectorField;
  }

  public void setVectorField(String vectorField) {
    this.vectorField = vectorField;
  }

  public String getVectorStringQuery() {
    return vectorStringQuery;
  }

  public void setVectorStringQuery(String vectorStringQuery) {
    this.vectorStringQuery = vectorStringQuery;
  }

  /**
   * When no filter is set, the holder receives a null query.
   */
  public SearchQueryHolder getSearchQueryHolder()
  {
    SearchQueryHolder queryHolder = new SearchQueryHolder();
    queryHolder.setQuery(getFilterQuery());
    return queryHolder;
  }
}
