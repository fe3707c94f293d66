package com.adventnet.zoho.search.lucene.luceneinterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.WeakIdentityMap;

/**
 * A boolean query under construction: its clauses, minimum-should-match, boost and coord flag.
 * Lucene 9 has no coord factor and keeps boosts in BoostQuery wrappers, so getQuery() builds a
 * BooleanQuery and wraps it in a BoostQuery when the boost is not 1. The coord flag changes no
 * score; it is kept as given, and a query built with it set is remembered (by identity), so a
 * later isInstanceOfBooleanQuery of that query reports it again.
 */
public class BooleanQueryInterface {

    private static final WeakIdentityMap<BooleanQuery, Boolean> COORD_DISABLED = WeakIdentityMap.newConcurrentHashMap();

    private final List<BooleanClause> clauses = new ArrayList<BooleanClause>();
    private final boolean coordDisabled;
    private int minimumNumberShouldMatch;
    private float boost = 1f;

    public BooleanQueryInterface(boolean disableCoord) {
        this.coordDisabled = disableCoord;
    }

    /**
     * Wraps a built query: its clauses and minimum-should-match, with the boost of the BoostQuery
     * that held it (1 when none).
     */
    public BooleanQueryInterface(BooleanQuery query, float boost) {
        this(COORD_DISABLED.containsKey(query));
        clauses.addAll(query.clauses());
        minimumNumberShouldMatch = query.getMinimumNumberShouldMatch();
        this.boost = boost;
    }

    /**
     * Marks a built query as coord-disabled, as Lucene 4's parsers built their per-field groups.
     */
    public static BooleanQuery rememberCoordDisabled(BooleanQuery query) {
        COORD_DISABLED.put(query, Boolean.TRUE);
        return query;
    }

    public void add(Query query, BooleanClause.Occur occur) {
        clauses.add(new BooleanClause(query, occur));
    }

    public List<BooleanClause> clauses() {
        return Collections.unmodifiableList(clauses);
    }

    public Query getQuery() {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.setMinimumNumberShouldMatch(minimumNumberShouldMatch);
        for (BooleanClause clause : clauses) {
            builder.add(clause);
        }
        BooleanQuery query = builder.build();
        if (coordDisabled) {
            rememberCoordDisabled(query);
        }
        return boost == 1f ? query : new BoostQuery(query, boost);
    }

    public void setMinimumNumberShouldMatch(int minimumNumberShouldMatch) {
        this.minimumNumberShouldMatch = minimumNumberShouldMatch;
    }

    public int getMinimumNumberShouldMatch() {
        return minimumNumberShouldMatch;
    }

    public boolean isCoordDisabled() {
        return coordDisabled;
    }

    public void setBoost(float boost) {
        this.boost = boost;
    }

    public float getBoost() {
        return boost;
    }

    @Override
    public String toString() {
        return getQuery().toString();
    }
}
