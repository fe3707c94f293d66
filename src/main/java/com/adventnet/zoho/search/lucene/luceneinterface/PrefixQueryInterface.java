package com.adventnet.zoho.search.lucene.luceneinterface;

import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;

/**
 * A prefix query, possibly held in a BoostQuery.
 */
public class PrefixQueryInterface {

    private final PrefixQuery query;

    public PrefixQueryInterface(PrefixQuery query) {
        this.query = query;
    }

    /**
     * The inner prefix query, without its boost.
     */
    public Query getQuery() {
        return query;
    }
}
