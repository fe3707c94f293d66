/*
 * Wraps a SearchResults returned by the search bean. Nearly every method forwards directly to the
 * wrapped object. getPkIds instead derives primary keys from each result's unique index key. The
 * service name used to look up that key's field is read from application properties once, when the
 * class loads, and defaults to "ziasearch".
 */
package com.adventnet.zoho.agent;

import com.adventnet.zoho.search.category.resultobjects.CategoryResultObject;
import com.adventnet.zoho.search.results.ResultObject;
import com.adventnet.zoho.search.results.SearchResults;
import com.adventnet.zoho.search.searchanalytics.resultobjects.AnalyticsResultObject;
import com.adventnet.zoho.search.util.AppResourcesProperties;
import com.adventnet.zoho.search.util.IndexConfigManager;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class OPSearchResults {

    /**
     * Resolved once in a static initializer, so a property change after the class loads is not
     * seen.
     */
    private final static String SERVICENAME = AppResourcesProperties.getProperty("SERVICENAME","ziasearch");
    private SearchResults searchResults;

    public OPSearchResults(SearchResults searchResults)
    {
        this.searchResults = searchResults;

    }

    public  List<String> getPkIds() throws Exception
    {
        List<String> pkIds = new ArrayList<>();
        List<ResultObject> results = getResults();
        for(ResultObject resultObject : results) {
            // The name of the unique-key field is looked up again for every result. For example, a
            // key "doc_123_4" has its first underscore at index 3, so the primary key becomes
            // "123_4". A key with no underscore gives indexOf -1, so substring(0) keeps the whole
            // key.
            String ld_id = resultObject.getValue(IndexConfigManager.getIndexHelperConfig(SERVICENAME, "unique-key-in-index"));
            // primary key follows the first underscore of the index key
            String pk_id = ld_id.substring(ld_id.indexOf("_") + 1);
            pkIds.add(pk_id);
        }
        return pkIds;
    }

    /**
     * Returns a raw List as the wrapped results supply it. getPkIds treats each element as a
     * ResultObject, which is why the class suppresses unchecked warnings.
     */
    public List getResults()
    {
        return searchResults.getResults();
    }

    public AnalyticsResultObject getAnalyticsResultObject()
    {
        return searchResults.getAnalyticsResultObject();
    }

    public CategoryResultObject getCategoryResultObject()
    {
        return searchResults.getCategory();
    }

    public int getNoOfResults()
    {
        return searchResults.getNoOfResults();
    }

    public long getTimeTaken()
    {
        return searchResults.getTimeTaken();
    }

    public int getPageNumber()
    {
        return searchResults.getPageNumber();
    }

    public Object getData(String name)
    {
        return searchResults.getData(name);
    }

    public String getServiceName()
    {
        return searchResults.getServiceName();
    }

    public long getSearchId()
    {
        return searchResults.getSearchId();
    }

    public int getTimeTakenForSearchAlone()
    {
        return searchResults.getTimeTakenForSearchAlone();
    }

    public int getValidateResultsTime()
    {
        return searchResults.getValidateResultsTime();
    }

    public int getRetryCounter()
    {
        return searchResults.getRetryCounter();
    }

}
