/*
 * Mutable holder for a keyword search request. The query text is given at construction; sort
 * order, facets, summary, analytics parameters and timezone are optional and stay null until their
 * setters run. getSearchQueryHolder carries only the query text into a SearchQueryHolder, so the
 * other settings must be read through their own getters.
 */
package com.adventnet.zoho.agent;

import com.adventnet.zoho.search.SearchQueryHolder;
import com.adventnet.zoho.search.Sort;
import com.adventnet.zoho.search.SummaryConfig;
import com.adventnet.zoho.search.category.FacetConfig;

import org.json.JSONArray;

public class OPSearchInputQueryObject extends OPInputQueryObject
{
    private String searchQuery;
    private Sort[] sorts;
    private FacetConfig facetConfig;
    private SummaryConfig summaryConfig;
    private JSONArray analyticsParamsObj;
    private String timezone;

    public OPSearchInputQueryObject(String searchQuery)
    {
        this.searchQuery = searchQuery;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public JSONArray getAnalyticsParamsObj() {
        return analyticsParamsObj;
    }

    public void setAnalyticsParamsObj(JSONArray analyticsParamsObj) {
        this.analyticsParamsObj = analyticsParamsObj;
    }

    public SummaryConfig getSummaryConfig() {
        return summaryConfig;
    }

    public void setSummaryConfig(SummaryConfig summaryConfig) {
        this.summaryConfig = summaryConfig;
    }

    public Sort[] getSort()
    {
        return this.sorts;
    }

    /**
     * Because this is varargs, setSort() with no arguments stores an empty array rather than null.
     * An array passed in directly is stored as the same reference.
     */
    public void setSort(Sort... sorts)
    {
        this.sorts = sorts;
    }

    public FacetConfig getFacetConfig() {
        return this.facetConfig;
    }

    public void setFacetConfig(FacetConfig facetConfig) {
        this.facetConfig = facetConfig;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * Builds a new holder on each call, and it contains only the query text.
     */
    public SearchQueryHolder getSearchQueryHolder()
    {
        SearchQueryHolder queryHolder = new SearchQueryHolder();
        queryHolder.setQuery(getSearchQuery());
        return queryHolder;
    }
}
