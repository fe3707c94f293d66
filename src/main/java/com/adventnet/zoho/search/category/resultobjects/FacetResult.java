package com.adventnet.zoho.search.category.resultobjects;

/**
 * One value of a category field and the number of hits that hold it.
 */
public class FacetResult {

    private final String value;
    private final int count;

    public FacetResult(String value, int count) {
        this.value = value;
        this.count = count;
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }

    public String toString() {
        return value + " (" + count + ")";
    }
}
