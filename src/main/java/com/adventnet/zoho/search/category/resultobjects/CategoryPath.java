package com.adventnet.zoho.search.category.resultobjects;

/**
 * One step of the category path that a faceted search has traversed.
 */
public class CategoryPath {
}
