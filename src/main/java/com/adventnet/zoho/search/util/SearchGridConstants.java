package com.adventnet.zoho.search.util;

public class SearchGridConstants {

    /**
     * Index helper keys naming the keys under which a change carries its store and its entity id.
     */
    public static final String storeNameKey = "store-name-key";
    public static final String uniqueLuceneId = "unique-lucene-id";
}
