/*
 * Settings for building result summaries and highlighted snippets: whether to summarize, whether
 * to build snippets across several fields, which fields to use, and file and meta fields added one
 * at a time. A null field list switches to fetching all summaries and turns multi-field snippets
 * off. The highlight tag depends on a configuration flag, read in each constructor call. When that
 * flag is true, a tag set by the caller or a span-based tag is used; otherwise the default tag is
 * used.
 */
package com.adventnet.zoho.search;

import com.adventnet.zoho.search.util.SearchDFSConstants;
import com.adventnet.zoho.search.util.SearchGridUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

public class SummaryConfig
{

    private String query;
    private boolean summary;
    private boolean multiFieldSnippet;
    private String[] fields;
    private JSONArray fileFieldArray = null;
    private ArrayList metaFieldList = null;
    private SearchDFSConstants.HighlightTag highlightTag = null;
    private boolean fetchAllSummary;
    @Deprecated
    private boolean isBuildUpdated = false;

    public SummaryConfig(boolean summary,boolean multiFieldSnippet,String[] fields)

    {
        this.summary = summary;
        this.multiFieldSnippet = multiFieldSnippet;
        this.fields = fields;
        // Runs after the assignments, so a null list overrides a true multiFieldSnippet argument.
        // For example, (false, true, null) ends with multiFieldSnippet false, so isSummaryEnabled
        // returns false.
        if (fields == null) {
            fetchAllSummary = true;
            this.multiFieldSnippet = false;
        }
        // Configuration is read on every construction. A missing key falls back to "false", and
        // any value other than "true" (ignoring case) also gives false.
        isBuildUpdated = Boolean.valueOf(SearchGridUtil.getConfValue("custom-highlight-build-updated","false"));
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public String getQuery()
    {
        return query;
    }

    public String[] getFields()
    {
        return fields;
    }

    public void setFetchAllSummary(boolean fetchAllSummary) {
        this.fetchAllSummary = fetchAllSummary;
    }

    public boolean isFetchAllSummary() {
        return fetchAllSummary;
    }

    public boolean isMultiFieldSnippet()
    {
        return multiFieldSnippet;
    }

    public boolean isSummaryEnabled()
    {
        return summary || multiFieldSnippet;
    }

    /**
     * Keeps insertion order and drops duplicates through a linear contains check.
     */
    public void addMetaField(String field) {
        if (this.metaFieldList == null) {
            this.metaFieldList = new ArrayList();
        }
        if (this.metaFieldList.contains(field) == false) {
            this.metaFieldList.add(field);
        }
    }

    /**
     * Unlike meta fields, duplicates are kept here. Each added name increases the array length
     * that isFetchSummaryFromFile checks.
     */
    public void addFileField(String field) {
        if (this.fileFieldArray == null) {
            this.fileFieldArray = new JSONArray();
        }
        this.fileFieldArray.put(field);
    }

    public JSONArray getFileFields () {
        return this.fileFieldArray;
    }

    public ArrayList getMetaFields() {
        return this.metaFieldList;
    }

    /**
     * True when all summaries are fetched or when at least one file field has been added.
     */
    public boolean isFetchSummaryFromFile() {
        if (this.fetchAllSummary || (this.fileFieldArray != null && this.fileFieldArray.length() > 0))
        {
            return true;
        }
        return false;
    }

    /**
     * A tag set through setHighlightTag is ignored unless the configuration flag was true when
     * this object was built.
     */
    public SearchDFSConstants.HighlightTag getHighlightTag()
    {
        if(isBuildUpdated)
        {
            if(highlightTag != null)
            {
                return highlightTag;
            }
            return SearchDFSConstants.HighlightTag.getInstance("span","searchres_highlight", true);
        }
        return SearchDFSConstants.SEARCH_DEFAULT_HIGHLIGHT_TAG;
    }

    public void setHighlightTag(SearchDFSConstants.HighlightTag highlightTag)
    {
        this.highlightTag = highlightTag;
    }

    @Deprecated
    public boolean isBuildUpdated()
    {
        return isBuildUpdated;
    }

    public String toString()
    {
        return "FetchSummary: "+summary+" , MultiFieldFetchSummary: "+multiFieldSnippet+" , SummaryFields: "+ Arrays.toString(fields)+" , SummaryQuery: "+query;
    }
}
