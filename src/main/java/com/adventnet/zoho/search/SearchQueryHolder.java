package com.adventnet.zoho.search;

/**
 * The query text of a search input.
 */
public class SearchQueryHolder {

    private String query;

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
