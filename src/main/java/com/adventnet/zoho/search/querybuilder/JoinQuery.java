package com.adventnet.zoho.search.querybuilder;

import com.adventnet.zoho.search.lucene.ZSQueryUtil;
import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.adventnet.zoho.search.util.QueryUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

/**
 * Joins adjacent tokens that make a dictionary word: "key board" is also searched as "keyboard".
 */
public class JoinQuery {

    /**
     * The tokens again over the fields, each pair of adjacent tokens whose concatenation is a
     * dictionary word replaced by that word (boosted by the split/join factor). The parts are
     * required, or optional with enableOR, where a positive minShouldMatch (at most the number of
     * parts) applies. An empty boolean query when no pair joins.
     */
    public static Query formJoinQuery(ArrayList<String> tokens, HashMap<String, Float> fieldVsBoost, boolean enableOR, int minShouldMatch) {
        BooleanQueryInterface joinQuery = ZSQueryUtil.getBooleanQuery(true);
        GlobalDictionary dictionary = GlobalDictionary.getInstance();
        ArrayList<Query> parts = new ArrayList<Query>();
        boolean joined = false;
        for (int i = 0; i < tokens.size(); i++) {
            String joinedWord = i + 1 < tokens.size() ? tokens.get(i) + tokens.get(i + 1) : null;
            if (joinedWord != null && dictionary.hasWord(joinedWord)) {
                parts.add(QueryHelper.formFieldsQuery(fieldVsBoost, joinedWord, QueryUtil.splitJoinBoost, false));
                joined = true;
                i++;
            } else {
                parts.add(QueryHelper.formFieldsQuery(fieldVsBoost, tokens.get(i), 1f, false));
            }
        }
        if (!joined) {
            return joinQuery.getQuery();
        }
        BooleanClause.Occur occur = enableOR ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST;
        for (Query part : parts) {
            joinQuery.add(part, occur);
        }
        if (enableOR && minShouldMatch > 0) {
            joinQuery.setMinimumNumberShouldMatch(Math.min(minShouldMatch, parts.size()));
        }
        return joinQuery.getQuery();
    }
}
