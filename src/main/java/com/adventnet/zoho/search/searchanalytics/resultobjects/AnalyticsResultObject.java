package com.adventnet.zoho.search.searchanalytics.resultobjects;

/**
 * The analytics part of search results; this service fills in none.
 */
public class AnalyticsResultObject {
}
