package com.adventnet.zoho.search.querybuilder;

import com.adventnet.zoho.search.lucene.ZSQueryUtil;
import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.adventnet.zoho.search.querybuilder.dataholder.DataTrieMetaData;
import com.adventnet.zoho.search.querybuilder.dataholder.DataTrieNode;
import com.adventnet.zoho.search.util.QueryUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.w3c.dom.Document;

/**
 * Small query builders for the query builder package and QueryUtil.
 */
public class QueryHelper {

    public static Query combineQueries(QueryParser.Operator operator, Query... queries) {
        return QueryUtil.combineQueries(operator, queries);
    }

    public static Query formPhraseQuery(String field, String[] tokens) {
        return ZSQueryUtil.getPhraseQuery(field, Arrays.asList(tokens));
    }

    /**
     * The text as one term, as given (not analysed).
     */
    public static Query formTermQuery(String field, String text) {
        return new TermQuery(new Term(field, text));
    }

    /**
     * The text as a prefix, as given (not analysed).
     */
    public static Query formPrefixQuery(String field, String text) {
        return new PrefixQuery(new Term(field, text));
    }

    /**
     * The primary query, less what the not criteria matches.
     */
    public static Query applyNotCriteria(Query primaryQuery, Query notCriteria) {
        return QueryUtil.formNOTQuery(primaryQuery, notCriteria);
    }

    /**
     * Parses XML with no DOCTYPE and no external entities allowed.
     */
    public static Document parseXML(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //No I18N
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(in);
    }

    /**
     * One clause per token: the token on every field (a prefix for the last token when wildcard)
     * or any of its variants, which variantsOf puts for the token's dictionary metadata with their
     * boost factors. The clauses are required, or optional with enableOR. Null when no token has a
     * variant other than itself.
     */
    static Query formVariantsQuery(String[] tokens, boolean wildcard, boolean enableOR, Map<String, Float> fieldVsBoost,
            BiConsumer<DataTrieMetaData, Map<String, Float>> variantsOf) {
        GlobalDictionary dictionary = GlobalDictionary.getInstance();
        boolean anyVariant = false;
        BooleanQueryInterface query = ZSQueryUtil.getBooleanQuery(true);
        BooleanClause.Occur occur = enableOR ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST;
        for (int i = 0; i < tokens.length; i++) {
            BooleanQueryInterface tokenQuery = ZSQueryUtil.getBooleanQuery(true);
            tokenQuery.add(formFieldsQuery(fieldVsBoost, tokens[i], 1f, wildcard && i == tokens.length - 1), BooleanClause.Occur.SHOULD);
            DataTrieNode node = dictionary.getDataTrie().getLastNodeOfToken(tokens[i]);
            if (node != null && node.getDataTrieMetaData() != null) {
                Map<String, Float> variants = new LinkedHashMap<String, Float>();
                variantsOf.accept(node.getDataTrieMetaData(), variants);
                variants.remove(tokens[i]);
                for (Map.Entry<String, Float> variant : variants.entrySet()) {
                    tokenQuery.add(formFieldsQuery(fieldVsBoost, variant.getKey(), variant.getValue(), false), BooleanClause.Occur.SHOULD);
                    anyVariant = true;
                }
            }
            query.add(tokenQuery.getQuery(), occur);
        }
        return anyVariant ? query.getQuery() : null;
    }

    /**
     * Puts each entry of the groups with the synonym boost, or the split/join boost for a
     * multi-word entry (searched as a phrase).
     */
    static void putEntries(List<String[]> groups, Map<String, Float> variants) {
        for (String[] group : groups) {
            for (String entry : group) {
                variants.putIfAbsent(entry, entry.indexOf('|') >= 0 ? QueryUtil.splitJoinBoost : QueryUtil.synonymBoost);
            }
        }
    }

    /**
     * The groups of the ids that lookup knows (it gives null for the others).
     */
    static List<String[]> groupsOf(List<Integer> ids, IntFunction<String[]> lookup) {
        List<String[]> groups = new ArrayList<String[]>();
        for (int id : ids) {
            String[] group = lookup.apply(id);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * The text on every field, each clause boosted by the field's boost times the factor: a
     * phrase when the text holds '|', else a prefix or a term.
     */
    static Query formFieldsQuery(Map<String, Float> fieldVsBoost, String text, float factor, boolean prefix) {
        BooleanQueryInterface query = ZSQueryUtil.getBooleanQuery(true);
        for (Map.Entry<String, Float> entry : fieldVsBoost.entrySet()) {
            String field = entry.getKey();
            Query leaf;
            if (text.indexOf('|') >= 0) {
                leaf = formPhraseQuery(field, text.split("\\|"));
            } else if (prefix) {
                leaf = formPrefixQuery(field, text);
            } else {
                leaf = formTermQuery(field, text);
            }
            query.add(ZSQueryUtil.setBoost(leaf, factor * entry.getValue()), BooleanClause.Occur.SHOULD);
        }
        return query.getQuery();
    }
}
