package com.adventnet.zoho.search.lucene.luceneinterface;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * A term query and the boost of the BoostQuery that held it (1 when none).
 */
public class TermQueryInterface {

    private final TermQuery query;
    private final float boost;

    public TermQueryInterface(TermQuery query, float boost) {
        this.query = query;
        this.boost = boost;
    }

    /**
     * The inner term query, without its boost.
     */
    public Query getQuery() {
        return query;
    }

    public float getBoost() {
        return boost;
    }
}
