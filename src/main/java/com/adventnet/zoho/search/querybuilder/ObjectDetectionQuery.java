package com.adventnet.zoho.search.querybuilder;

import com.adventnet.zoho.search.querybuilder.dataholder.DataTrieMetaData;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.search.Query;

/**
 * Finds the tokens that name an object of the dictionary's object groups and lets each match any
 * entry of its groups.
 */
public final class ObjectDetectionQuery {

    private static final ObjectDetectionQuery INSTANCE = new ObjectDetectionQuery();

    private ObjectDetectionQuery() {
    }

    public static ObjectDetectionQuery getInstance() {
        return INSTANCE;
    }

    /**
     * Per token, the token or any entry of its object groups, over the fields; the tokens required
     * (optional with enableOR), the last a prefix when wildcard. Null when no token is in an
     * object group.
     */
    public Query getTransformationQuery(String[] tokens, boolean wildcard, boolean enableOR, HashMap<String, Float> fieldVsBoost) {
        return QueryHelper.formVariantsQuery(tokens, wildcard, enableOR, fieldVsBoost, ObjectDetectionQuery::variantsOf);
    }

    private static void variantsOf(DataTrieMetaData metaData, Map<String, Float> variants) {
        QueryHelper.putEntries(QueryHelper.groupsOf(metaData.getSynonymId(), GlobalDictionary.getInstance()::getObjectData), variants);
    }
}
