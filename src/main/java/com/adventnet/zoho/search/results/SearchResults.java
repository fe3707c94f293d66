package com.adventnet.zoho.search.results;

import com.adventnet.zoho.search.category.resultobjects.CategoryResultObject;
import com.adventnet.zoho.search.searchanalytics.resultobjects.AnalyticsResultObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class provides a structure for the search results returned
 * by the search service.
 * It has a List of ResultObject, representing a single search result.
 * Inaddition it has extra fields that provide information about the search results.
 */
public class SearchResults {
	
	/**
	 * Raw list meant to hold ResultObject. The list constructor and setResults keep the given list
	 * itself rather than copying it, so later changes on either side are shared.
	 */
	ArrayList resultObjects = new ArrayList();
	/**
	 * -1 means no search id has been set.
	 */
	long searchId = -1; 
	/**
	 * May differ from getResults().size(). It holds the total hits matching the query, while the
	 * list holds only what was returned.
	 */
	int noOfRes = 0;
	long timeTaken;
	int pageNo;
	String serviceName;
	
	CategoryResultObject categoryResultObject;
	AnalyticsResultObject analyticsResultObject;
	
	HashMap miscData = new HashMap();

	private boolean isNewExpressionSrcKey = false;
	
	/**
	 * These timings default to 0 when never set, which cannot be told apart from a measured zero.
	 */
	private int timeTakenForSearchAlone = 0;
	private int validateResultsTime = 0;
	
	private int retryCounter = 0;
	private String errorResponse =  null;
	
	/**
	 * Default constructor
	 */
	public SearchResults()
	{
		;
	}
	
	/**
	 * Construct a SearchResults initialized with
	 * a list of result objects.
	 * @param resultList a list of ResultObject.
	 */
	public SearchResults(ArrayList resultList)
	{
		// Passing null here makes later addResult and addResults calls throw NullPointerException.
		this.resultObjects = resultList;
	}
	
	/**
	 * Add a list of result to the currently stored search results
	 * @param resultList The list of result objects to add
	 */
	public void addResults(List resultList)
	{
		this.resultObjects.addAll(resultList);
	}
	
	/**
	 * Add a single result object.
	 * @param resObject the single result object to add
	 */
	public void addResult(ResultObject resObject)
	{
		this.resultObjects.add(resObject);
	}
	
	/**
	 * Obtains the results.
	 * @return Returns a List of ResultObject
	 */
	public List getResults()
	{
		// Returns the live list, so callers adding or removing entries change these results.
		return this.resultObjects;
	}
	
	/**
	 * Set the same of results.
	 * @param resultObjectsList The results as an array list.
	 */
	public void setResults(ArrayList resultObjectsList)
	{
		this.resultObjects = resultObjectsList;
	}
	
	/**
	 * Set the categories from search results 
	 * @param categoryResultObject Category categoryResultObject
	 */
	public void setCategory(CategoryResultObject categoryResultObject){
		this.categoryResultObject = categoryResultObject;
	}
	
	/**
	 * Set the analytics data fetched from API response.
	 * @param analyticsResultObject
	 */
	public void setAnalyticsResult(AnalyticsResultObject analyticsResultObject){
		this.analyticsResultObject = analyticsResultObject;
	}
	
	public AnalyticsResultObject getAnalyticsResultObject(){
		return this.analyticsResultObject;
	}
	
	public CategoryResultObject getCategory(){
		return this.categoryResultObject;
	}
	
	/**
	 * Sets the no of results. Needn't be same as length of @see 
	 * getResults().
	 * @param num the no of hits retrieved
	 */
	public void setNoOfResults(int num)
	{
		noOfRes = num;
	}
	
	/**
	 * @return the total no of hits in the index matching the query.
	 */
	public int getNoOfResults()
	{
		return this.noOfRes;
	}
	
	/**
	 * Sets the time taken to obtain the results in milliseconds
	 * @param time
	 */
	public void setTimeTaken(long time)
	{
		this.timeTaken = time;
	}
	
	/**
	 * Get the time taken to obtain the results
	 * @return the time taken in milliseconds.
	 */
	public long getTimeTaken() {
		return this.timeTaken;
	}
	
	/**
	 * Set the page no for the search service
	 * @param pageNo
	 */
	public void setPageNumber(int pageNo)
	{
		this.pageNo = pageNo;
	}
	
	/**
	 * Get the page no of the results in the service 
	 * @return The page no
	 */
	public int getPageNumber(){
		return this.pageNo;
	}

	/**
	 * Stores some extra miscellaneous data. Can be used for other 
	 * additional information like Facet information.
	 */
	public void putData(String key,Object value){
		// Backed by a HashMap: putting an existing key replaces its value, and null keys and
		// values are accepted.
		miscData.put(key, value);
	}
	
	/**
	 * Obtain the data associated.
	 * @param key the key to access the data.
	 * @return The value associated with the data. null 
	 * if not set.
	 */
	public Object getData(String key){
		return miscData.get(key);
	}
	
	/**
	 * Set the name of the search service.
	 * @param serviceName the name of the service.
	 */
	public void setServiceName(String serviceName){
		this.serviceName = serviceName;
	}
	
	/**
	 * Obtain the name of the search service.
	 * @return The name of the search server
	 */
	public String getServiceName(){
		return this.serviceName;
	}
	
	/**
	 * Set the searchId for the search results.
	 * @param searchId the search id.
	 */
	public void setSearchId(long searchId){
		this.searchId = searchId;
	}
	
	/**
	 * Sets the error response returned by Search Server.
	 * @param response
	 */
	public void setErrorResponse(String response){
		this.errorResponse = response;
	}
	
	/**
	 * @return errorResponse;
	 */
	public String getErrorResponse() {
		return errorResponse;
	}

	/**
	 * Checks for error response.
	 */
	public boolean hasErrorResponse() {
		// Only null means no error. An empty string set through setErrorResponse still counts as
		// an error response.
		return (errorResponse != null); 
	}
	
	/**
	 * 
	 * @return The search id fro the search results.
	 */
	public long getSearchId(){
		return this.searchId;
	}
	
	public void setTimeTakenForSearchAlone(int timeTakenForSearchAlone){
		this.timeTakenForSearchAlone = timeTakenForSearchAlone;
	}
	
	public int getTimeTakenForSearchAlone() {
		return timeTakenForSearchAlone;
	}

	public void setValidateResultsTime(int validateResultsTime) {
		this.validateResultsTime=validateResultsTime;
	}

	public int getValidateResultsTime() {
		return validateResultsTime;
	}

	public void setRetryCounter(int retryCounter) {
		this.retryCounter=retryCounter;
	}

	public int getRetryCounter() {
		return retryCounter;
	}
}
