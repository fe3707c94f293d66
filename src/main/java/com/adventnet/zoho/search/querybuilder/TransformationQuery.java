package com.adventnet.zoho.search.querybuilder;

import com.adventnet.zoho.search.querybuilder.dataholder.DataTrieMetaData;
import com.adventnet.zoho.search.util.QueryUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.search.Query;

/**
 * Rewrites the query with each token's dictionary forms: the words of its stemming group and the
 * entries of its synonym groups.
 */
public final class TransformationQuery {

    private static final TransformationQuery INSTANCE = new TransformationQuery();

    private TransformationQuery() {
    }

    public static TransformationQuery getInstance() {
        return INSTANCE;
    }

    /**
     * Per token, the token or any of its forms, over the fields; the tokens required (optional
     * with enableOR), the last a prefix when wildcard. Null when no token has another form.
     */
    public Query getTransformationQuery(String[] tokens, boolean wildcard, boolean enableOR, HashMap<String, Float> fieldVsBoost) {
        return QueryHelper.formVariantsQuery(tokens, wildcard, enableOR, fieldVsBoost, TransformationQuery::variantsOf);
    }

    private static void variantsOf(DataTrieMetaData metaData, Map<String, Float> variants) {
        GlobalDictionary dictionary = GlobalDictionary.getInstance();
        String[] stemming = dictionary.getStemmingData(metaData.getStemmingId());
        if (stemming != null) {
            for (String word : stemming) {
                variants.putIfAbsent(word, QueryUtil.stemmingBoost);
            }
        }
        QueryHelper.putEntries(QueryHelper.groupsOf(metaData.getSynonymId(), dictionary::getSynonymData), variants);
    }
}
