package com.adventnet.zoho.search.category.resultobjects;

/**
 * The facet part of search results; Category holds its lists.
 */
public class CategoryResultObject {
}
