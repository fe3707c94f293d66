/*
 * Answers keyword, vector and hybrid searches against the Lucene index of one store. Each public
 * method builds its queries first and then passes a StoreSearch lambda to runSearch. runSearch
 * refreshes and acquires a searcher from the block's SearcherManager, runs the lambda, and
 * releases the searcher. It then trims or validates the page through the host's SearchServiceAPI
 * and fills in the total, page number and timings. Keyword search also sorts, highlights summaries
 * and counts facets. Vector search embeds the query text with the registered embedding helper and
 * runs a filtered k-nearest-neighbour query. Hybrid search merges both lists, by reranker scores
 * or by reciprocal-rank fusion.
 */
package com.adventnet.zoho.search;

import com.adventnet.zoho.agent.OPAgentUtil;
import com.adventnet.zoho.agent.OPHybridSearchInputQueryObject;
import com.adventnet.zoho.agent.OPInputQueryObject;
import com.adventnet.zoho.agent.OPSearchInputQueryObject;
import com.adventnet.zoho.agent.OPVectorAgentUtil;
import com.adventnet.zoho.agent.OPVectorSearchInputQueryObject;
import com.adventnet.zoho.agent.ReRankerModelHelper;
import com.adventnet.zoho.agent.SearchServiceAPI;
import com.adventnet.zoho.search.category.FacetConfig;
import com.adventnet.zoho.search.category.resultobjects.Category;
import com.adventnet.zoho.search.category.resultobjects.CategoryResult;
import com.adventnet.zoho.search.category.resultobjects.FacetResult;
import com.adventnet.zoho.search.fs.op.LocalFSUtil;
import com.adventnet.zoho.search.results.ResultObject;
import com.adventnet.zoho.search.results.SearchException;
import com.adventnet.zoho.search.results.SearchResults;
import com.adventnet.zoho.search.util.AppResourcesProperties;
import com.adventnet.zoho.search.util.ChangeProcessor;
import com.adventnet.zoho.search.util.IndexConfigManager;
import com.adventnet.zoho.search.util.QueryUtil;
import com.adventnet.zoho.search.util.SearchDFSConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.expressions.Expression;
import org.apache.lucene.expressions.SimpleBindings;
import org.apache.lucene.expressions.js.JavascriptCompiler;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.DefaultEncoder;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLEncoder;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.TextFragment;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The search bean: keyword, vector and hybrid search over the index of one store. BeanUtil hands
 * it out as "SearchBean".
 */
public class MEOPSearchBean {

    /**
     * Identifies this service both in every SearchResults and in the lookup of the unique-key
     * config.
     */
    private static final String SERVICENAME = AppResourcesProperties.getProperty("SERVICENAME", "ziasearch");
    /**
     * The rank constant of reciprocal-rank fusion: a hit at rank r of a list adds 1 / (60 + r).
     */
    private static final int RRF_RANK_CONSTANT = 60;

    public MEOPSearchBean() {
        ChangeProcessor.start();
    }

    /**
     * The query text is Lucene's classic syntax over the indexed fields, all_fields by default.
     */
    public SearchResults search(String storeName, OPSearchInputQueryObject input) throws Exception {
        // An empty or unparsable query fails here with SearchException 10104, before any searcher
        // is acquired.
        Query query = parseQuery(input.getSearchQueryHolder().getQuery());
        Query filteredQuery = applyFilters(query, input);
        SummaryConfig summaryConfig = input.getSummaryConfig();
        // Unless the summary config has its own query, highlighting marks the terms of the search
        // query itself, without the filters.
        Query summaryQuery = summaryConfig != null && summaryConfig.getQuery() != null ? parseQuery(summaryConfig.getQuery()) : query;
        return runSearch(storeName, input, (searcher, results) -> {
            // Fetches every hit up to the end of the page and then skips the first start of them.
            // For example, start 20 with 10 per page fetches the top 30 and keeps hits 20 to 29.
            // The minimum of 1 keeps Lucene from getting a hit count of zero.
            int wanted = Math.max(1, input.getStart() + input.getNoOfResults());
            org.apache.lucene.search.Sort sort = getSort(input.getSort(), searcher);
            // With no sort the order is by score. With a sort, the true flag still computes
            // scores, so each ResultObject carries one.
            TopDocs topDocs = sort == null ? searcher.search(filteredQuery, wanted) : searcher.search(filteredQuery, wanted, sort, true);
            // When there are fewer hits than start, the page stays empty, but the total below
            // still counts every hit.
            for (int i = input.getStart(); i < topDocs.scoreDocs.length; i++) {
                results.addResult(getResultObject(searcher, topDocs.scoreDocs[i], input, summaryConfig, summaryQuery));
            }
            FacetConfig facetConfig = input.getFacetConfig();
            if (facetConfig != null && facetConfig.isFetchCategories() && facetConfig.getCategoriesToFetch() != null) {
                results.setCategory(getCategory(searcher, filteredQuery, facetConfig));
            }
            // The total is the count of all filtered matches, not the page size; runSearch
            // compares it with the page size and stores it.
            return searcher.count(filteredQuery);
        });
    }

    /**
     * The nearest documents to the query's vector by the vector field, best first.
     */
    public SearchResults vectorSearch(String storeName, OPVectorSearchInputQueryObject input) throws Exception {
        // Computed before the lambda because it also serves as k, the neighbour count of the
        // vector query.
        int wanted = Math.max(1, input.getStart() + input.getNoOfResults());
        Query knnQuery = getKnnQuery(input, wanted);
        return runSearch(storeName, input, (searcher, results) -> {
            TopDocs topDocs = searcher.search(knnQuery, wanted);
            for (int i = input.getStart(); i < topDocs.scoreDocs.length; i++) {
                results.addResult(getResultObject(searcher, topDocs.scoreDocs[i], input, null, null));
            }
            // A k-nearest-neighbour query returns at most k hits, so this total never exceeds
            // wanted, unlike the keyword count.
            return topDocs.scoreDocs.length;
        });
    }

    /**
     * The union of the keyword hits and the vector hits, ordered by the registered reranker, else
     * by reciprocal-rank fusion of the two lists.
     */
    public SearchResults hybridSearch(String storeName, OPHybridSearchInputQueryObject input) throws Exception {
        int wanted = Math.max(1, input.getStart() + input.getNoOfResults());
        // The filter goes in as a FILTER clause so that it restricts the matches without adding to
        // the keyword score that sets the ranks.
        Query keywordQuery = new BooleanQuery.Builder().add(parseQuery(input.getKeyWordQuery()), BooleanClause.Occur.MUST)
                .add(getFilter(input), BooleanClause.Occur.FILTER).build();
        Query knnQuery = getKnnQuery(input, wanted);
        return runSearch(storeName, input, (searcher, results) -> {
            // Insertion order puts keyword hits first and then the vector-only hits. The stable
            // sort below keeps that order among equal scores.
            Map<Integer, Double> fusedScores = new LinkedHashMap<>();
            for (TopDocs topDocs : new TopDocs[]{searcher.search(keywordQuery, wanted), searcher.search(knnQuery, wanted)}) {
                for (int rank = 0; rank < topDocs.scoreDocs.length; rank++) {
                    // Each list adds 1 / (60 + rank) with rank counted from 1. For example, a
                    // document first in the keyword list and third in the vector list scores 1/61
                    // + 1/63 ≈ 0.0323. A document first in one list only scores 1/61 ≈ 0.0164.
                    fusedScores.merge(topDocs.scoreDocs[rank].doc, 1.0 / (RRF_RANK_CONSTANT + rank + 1), Double::sum);
                }
            }
            ArrayList<ResultObject> candidates = new ArrayList<>();
            for (Map.Entry<Integer, Double> entry : fusedScores.entrySet()) {
                candidates.add(getResultObject(searcher, new ScoreDoc(entry.getKey(), entry.getValue().floatValue()), input, null, null));
            }
            // When no reranker class is registered this is null, and the fused scores decide the
            // order.
            ReRankerModelHelper reRanker = getReRankerModelHelper();
            if (reRanker != null && !candidates.isEmpty()) {
                // The reranker gets the vector query text, and its scores replace the fused scores
                // index by index.
                double[] scores = reRanker.reRank(input.getVectorStringQuery(), candidates);
                for (int i = 0; i < candidates.size(); i++) {
                    candidates.get(i).setScore((float) scores[i]);
                }
            }
            candidates.sort(Comparator.comparing(ResultObject::getScore).reversed());
            // The union holds up to 2 × wanted candidates; the slice keeps from start up to
            // wanted. Both bounds are clamped to the list size, so a start past the end gives an
            // empty page.
            results.addResults(candidates.subList(Math.min(input.getStart(), candidates.size()), Math.min(wanted, candidates.size())));
            // The total here is the size of the union, not the number of documents that match.
            return candidates.size();
        });
    }

    private interface StoreSearch {
        /**
         * Adds the page of results and returns how many hits matched in all.
         */
        int search(IndexSearcher searcher, SearchResults results) throws Exception;
    }

    /**
     * A store whose block has no index yet yields empty results with a total of 0, not an error.
     */
    private SearchResults runSearch(String storeName, OPInputQueryObject input, StoreSearch storeSearch) throws Exception {
        long startTime = System.currentTimeMillis();
        SearchResults results = new SearchResults();
        int total = 0;
        SearcherManager manager = LocalFSUtil.getSearcherManager(LocalFSUtil.getBlockPath(storeName));
        if (manager != null) {
            // The blocking refresh makes changes committed since the last search visible to this
            // one. The release sits in finally so the acquired reader is always handed back, even
            // when the search throws.
            manager.maybeRefreshBlocking();
            IndexSearcher searcher = manager.acquire();
            try {
                total = storeSearch.search(searcher, results);
            } finally {
                manager.release(searcher);
            }
        }
        results.setTimeTakenForSearchAlone((int) (System.currentTimeMillis() - startTime));
        // With this flag a count above the page size clears the page and skips validation, so only
        // the total is returned.
        if (input.isReturnOnlyCountIfMoreResults() && total > input.getNoOfResults()) {
            results.setResults(new ArrayList());
        } else {
            long validationStart = System.currentTimeMillis();
            // Results dropped by validation are also taken off the total, so the total stays
            // consistent with the page.
            total -= validate(results, input);
            results.setValidateResultsTime((int) (System.currentTimeMillis() - validationStart));
        }
        results.setNoOfResults(total);
        // For example, start 20 with 10 per page gives page 3. A page size of 0 gives page 1 and
        // avoids dividing by zero.
        results.setPageNumber(input.getNoOfResults() > 0 ? input.getStart() / input.getNoOfResults() + 1 : 1);
        results.setServiceName(SERVICENAME);
        results.setTimeTaken(System.currentTimeMillis() - startTime);
        return results;
    }

    private static Query parseQuery(String queryText) throws Exception {
        if (queryText == null || queryText.trim().isEmpty()) {
            throw new SearchException(10104, "Search query cannot be empty or null");
        }
        try {
            return ChangeProcessor.parse(queryText);
        } catch (ParseException ex) {
            throw new SearchException(10104, "Search query given could not be parsed: " + queryText, ex);
        }
    }

    /**
     * Keeps the module's documents, and those that hold all the AND values, any of the OR values
     * and none of the NOT values of each filter field.
     */
    private static Query applyFilters(Query query, OPInputQueryObject input) throws Exception {
        BooleanQuery.Builder builder = new BooleanQuery.Builder().add(query, BooleanClause.Occur.MUST);
        // A module id of "-1" searches every module; any other value must match the module field
        // exactly.
        if (!"-1".equals(input.getModuleId())) {
            builder.add(new TermQuery(new Term(ChangeProcessor.MODULE_FIELD, input.getModuleId())), BooleanClause.Occur.FILTER);
        }
        addFilters(builder, input.getAndFilterMap(), QueryParser.Operator.AND, BooleanClause.Occur.FILTER);
        addFilters(builder, input.getOrFilterMap(), QueryParser.Operator.OR, BooleanClause.Occur.FILTER);
        // NOT values are joined with OR under MUST_NOT, so a document holding any one of them is
        // excluded.
        addFilters(builder, input.getNotFilterMap(), QueryParser.Operator.OR, BooleanClause.Occur.MUST_NOT);
        return builder.build();
    }

    /**
     * Each field becomes one clause, its values joined by the operator. The map must not be null,
     * since its keys are iterated directly.
     */
    private static void addFilters(BooleanQuery.Builder builder, HashMap filters, QueryParser.Operator operator, BooleanClause.Occur occur) throws Exception {
        for (Object field : filters.keySet()) {
            List<String> values = new ArrayList<>();
            for (Object value : (List) filters.get(field)) {
                values.add(String.valueOf(value));
            }
            builder.add(ChangeProcessor.parse(QueryUtil.formCriteriaQuery((String) field, values, operator)), occur);
        }
    }

    /**
     * The filter query of a vector search (every document when it has none), with the module and
     * the filters.
     */
    private static Query getFilter(OPVectorSearchInputQueryObject input) throws Exception {
        // An empty filter text matches every document, so a vector search with no filters ranks
        // the whole module.
        String filterQuery = input.getSearchQueryHolder().getQuery();
        return applyFilters(filterQuery == null || filterQuery.trim().isEmpty() ? new MatchAllDocsQuery() : parseQuery(filterQuery), input);
    }

    private static Query getKnnQuery(OPVectorSearchInputQueryObject input, int k) throws Exception {
        ArrayList<String> queries = new ArrayList<>(List.of(input.getVectorStringQuery()));
        // The query text is embedded at search time with the registered helper; its vector must
        // have the dimension stored in the vector field.
        float[] vector = OPVectorAgentUtil.getEmbeddingModelHelper().getEmbedding(queries)[0];
        // The filter is part of the vector query itself, so the k neighbours are chosen among
        // documents that pass it.
        return new KnnFloatVectorQuery(input.getVectorField(), vector, k, getFilter(input));
    }

    private static ReRankerModelHelper getReRankerModelHelper() {
        try {
            return OPVectorAgentUtil.getReRankerModelHelper();
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    /**
     * Sort entries apply in array order as tie-breakers. Criteria 2 sorts by fields, criteria 4 by
     * a scoring expression, and any other value by score.
     */
    private static org.apache.lucene.search.Sort getSort(Sort[] sorts, IndexSearcher searcher) throws Exception {
        if (sorts == null || sorts.length == 0) {
            return null;
        }
        List<SortField> sortFields = new ArrayList<>();
        for (Sort sort : sorts) {
            if (sort.getSortCriteria() == 2) {
                for (ZSSortField zsSortField : sort.getSortFields()) {
                    sortFields.add(getSortField(new ZSSortField(zsSortField), searcher));
                }
            } else if (sort.getSortCriteria() == 4) {
                // With combine-with-score set, an expression such as "popularity" becomes
                // "(popularity) * _score".
                Expression expression = JavascriptCompiler.compile(sort.isCombineWithScore() ? "(" + sort.getScoringExpr() + ") * _score" : sort.getScoringExpr());
                SimpleBindings bindings = new SimpleBindings();
                for (String variable : expression.variables) {
                    // _score binds to the hit's relevance score; every other variable reads the
                    // double doc values of the field with that name.
                    bindings.add(variable, "_score".equals(variable) ? DoubleValuesSource.SCORES : DoubleValuesSource.fromDoubleField(variable));
                }
                // The true flag reverses the sort, so higher expression values come first.
                sortFields.add(expression.getSortField(bindings, true));
            } else {
                sortFields.add(SortField.FIELD_SCORE);
            }
        }
        return new org.apache.lucene.search.Sort(sortFields.toArray(new SortField[0]));
    }

    /**
     * Numbers are kept as double doc values and texts as sorted doc values; a field type the
     * caller left at -1 is taken from the index, and setFieldType fills in the missing value.
     */
    private static SortField getSortField(ZSSortField zsSortField, IndexSearcher searcher) {
        if (zsSortField.getFieldType() == -1) {
            // The type is taken from the index: only a field with numeric doc values sorts as a
            // double. Any other field, including one absent from the index, sorts as a string.
            FieldInfo fieldInfo = FieldInfos.getMergedFieldInfos(searcher.getIndexReader()).fieldInfo(zsSortField.getField());
            boolean numeric = fieldInfo != null && fieldInfo.getDocValuesType() == DocValuesType.NUMERIC;
            zsSortField.setFieldType(numeric ? SearchDFSConstants.sortFieldDouble : SearchDFSConstants.sortFieldString);
        }
        String missingValue = zsSortField.getMissingValue();
        if (zsSortField.getFieldType() == SearchDFSConstants.sortFieldString) {
            SortField sortField = new SortField(zsSortField.getField(), SortField.Type.STRING, zsSortField.isDesc());
            if (missingValue != null) {
                // Any missing value other than "STRING_LAST" puts documents without the field
                // first.
                sortField.setMissingValue("STRING_LAST".equals(missingValue) ? SortField.STRING_LAST : SortField.STRING_FIRST);
            }
            return sortField;
        }
        SortField sortField = new SortField(zsSortField.getField(), SortField.Type.DOUBLE, zsSortField.isDesc());
        if (missingValue != null) {
            // The missing value must parse as a double, else this throws NumberFormatException.
            sortField.setMissingValue(Double.parseDouble(missingValue));
        }
        return sortField;
    }

    private static ResultObject getResultObject(IndexSearcher searcher, ScoreDoc scoreDoc, OPInputQueryObject input, SummaryConfig summaryConfig, Query summaryQuery) throws Exception {
        String uniqueKey = IndexConfigManager.getIndexHelperConfig(SERVICENAME, "unique-key-in-index");
        // Field values come from the JSON in the data field. The unique key and the module are
        // read directly from the stored document.
        Document document = searcher.storedFields().document(scoreDoc.doc);
        JSONObject data = new JSONObject(document.get(ChangeProcessor.DATA_FIELD));
        ResultObject resultObject = new ResultObject();
        resultObject.setScore(scoreDoc.score);
        resultObject.addField(uniqueKey, document.get(uniqueKey));
        List fields = input.getFieldToFetch();
        // Fetch-all overrides the requested field list with every key of the data JSON, and also
        // adds the module.
        if (input.isFetchAllFields()) {
            resultObject.addField(ChangeProcessor.MODULE_FIELD, document.get(ChangeProcessor.MODULE_FIELD));
            fields = new ArrayList<>(data.keySet());
        }
        if (fields != null) {
            for (Object field : fields) {
                // Requested fields absent from the data JSON are skipped; the others are stored as
                // their string form.
                if (data.has((String) field)) {
                    resultObject.addField((String) field, data.get((String) field).toString());
                }
            }
        }
        if (summaryConfig != null && summaryConfig.isSummaryEnabled()) {
            addSummary(resultObject, data, summaryConfig, summaryQuery);
        }
        return resultObject;
    }

    /**
     * The summary is the best fragment of the summary fields (of all text fields when none are
     * named), with the query's words in the highlight tag; a multi-field snippet keeps one
     * fragment per field.
     */
    private static void addSummary(ResultObject resultObject, JSONObject data, SummaryConfig summaryConfig, Query summaryQuery) throws Exception {
        SearchDFSConstants.HighlightTag tag = summaryConfig.getHighlightTag();
        Highlighter highlighter = new Highlighter(new SimpleHTMLFormatter(tag.getPreTag(), tag.getPostTag()),
                tag.isEncodeText() ? new SimpleHTMLEncoder() : new DefaultEncoder(), new QueryScorer(summaryQuery));
        // Fields that are absent or not strings are skipped below, so numbers and nested objects
        // never produce a snippet.
        List<String> fields = summaryConfig.getFields() != null ? Arrays.asList(summaryConfig.getFields()) : new ArrayList<>(data.keySet());
        JSONArray snippets = new JSONArray();
        TextFragment best = null;
        for (String field : fields) {
            Object value = data.opt(field);
            if (!(value instanceof String)) {
                continue;
            }
            TextFragment[] fragments = highlighter.getBestTextFragments(ChangeProcessor.getAnalyzer().tokenStream(field, (String) value), (String) value, false, 1);
            // A score above 0 means a query term occurs in the field; fields without one add no
            // snippet.
            if (fragments.length > 0 && fragments[0] != null && fragments[0].getScore() > 0) {
                snippets.put(new JSONObject().put(field, fragments[0].toString()));
                // The strict comparison keeps the earlier field when two fragments score equally.
                if (best == null || fragments[0].getScore() > best.getScore()) {
                    best = fragments[0];
                }
            }
        }
        if (best != null) {
            resultObject.setSummary(best.toString());
        }
        if (summaryConfig.isMultiFieldSnippet()) {
            resultObject.setMultipleFieldSnippets(snippets);
        }
    }

    /**
     * For each category field, its values over all the hits with their counts, most frequent
     * first, at most categoryCount of them where that is set.
     */
    private static Category getCategory(IndexSearcher searcher, Query query, FacetConfig facetConfig) throws Exception {
        // Field names are comma-separated, and spaces around the commas are ignored.
        String[] fields = facetConfig.getCategoriesToFetch().trim().split("\\s*,\\s*");
        List<Map<String, Integer>> counts = new ArrayList<>();
        for (String field : fields) {
            counts.add(new HashMap<>());
        }
        // The collector visits every hit of the filtered query, not just the page, and skips
        // scoring.
        searcher.search(query, new SimpleCollector() {
            private final SortedDocValues[] sortedValues = new SortedDocValues[fields.length];
            private final NumericDocValues[] numericValues = new NumericDocValues[fields.length];

            @Override
            protected void doSetNextReader(LeafReaderContext context) throws java.io.IOException {
                for (int i = 0; i < fields.length; i++) {
                    // Doc values are looked up per segment. A field without that kind of doc
                    // values in a segment gets null and is not counted there.
                    sortedValues[i] = context.reader().getSortedDocValues(fields[i]);
                    numericValues[i] = context.reader().getNumericDocValues(fields[i]);
                }
            }

            @Override
            public void collect(int doc) throws java.io.IOException {
                for (int i = 0; i < fields.length; i++) {
                    // Sorted string values win over numeric ones when a field has both.
                    if (sortedValues[i] != null && sortedValues[i].advanceExact(doc)) {
                        counts.get(i).merge(sortedValues[i].lookupOrd(sortedValues[i].ordValue()).utf8ToString(), 1, Integer::sum);
                    } else if (numericValues[i] != null && numericValues[i].advanceExact(doc)) {
                        double value = Double.longBitsToDouble(numericValues[i].longValue());
                        // Numbers are decoded as doubles and whole values are printed without a
                        // fraction, so 3.0 counts as "3" and 2.5 as "2.5".
                        counts.get(i).merge(value == Math.rint(value) ? "" + (long) value : "" + value, 1, Integer::sum);
                    }
                }
            }

            @Override
            public ScoreMode scoreMode() {
                return ScoreMode.COMPLETE_NO_SCORES;
            }
        });
        Category category = new Category();
        for (int i = 0; i < fields.length; i++) {
            CategoryResult categoryResult = new CategoryResult(fields[i], fields[i]);
            // Values are ordered by count, highest first. A categoryCount of 0 or less keeps them
            // all, and the order among equal counts is not fixed.
            counts.get(i).entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(facetConfig.getCategoryCount() > 0 ? facetConfig.getCategoryCount() : Long.MAX_VALUE)
                    .forEach(entry -> categoryResult.addFacetResult(new FacetResult(entry.getKey(), entry.getValue())));
            category.addCategory(categoryResult);
        }
        return category;
    }

    /**
     * Hands the page to the registered SearchServiceAPI and drops each result whose primary key
     * comes back; returns how many were dropped.
     */
    private static int validate(SearchResults results, OPInputQueryObject input) throws Exception {
        ValidationObject validationObject = input.getValidationObject();
        // Validation is off unless the caller enables it, so by default nothing is dropped.
        if (validationObject.isValidationDisabled()) {
            return 0;
        }
        SearchServiceAPI searchServiceAPI = OPAgentUtil.getSearchServiceAPI();
        String uniqueKey = IndexConfigManager.getIndexHelperConfig(SERVICENAME, "unique-key-in-index");
        JSONArray page = new JSONArray();
        for (Object resultObject : results.getResults()) {
            page.put(new JSONObject(((ResultObject) resultObject).getFieldMap()));
        }
        JSONObject inputParams = new JSONObject();
        inputParams.put("customValidationObj", validationObject.getCustomValidationCallbackObj());
        inputParams.put("zuid", input.getZuid());
        inputParams.put("moduleId", input.getModuleId());
        // The host sees the page only after paging, so it judges just these results, not the full
        // match set.
        List<String> invalidated = searchServiceAPI.getInValidatedResults(page, SERVICENAME, inputParams);
        if (invalidated == null) {
            return 0;
        }
        int before = results.getResults().size();
        results.getResults().removeIf(resultObject -> {
            String key = ((ResultObject) resultObject).getValue(uniqueKey);
            // Only the part of the key after its first underscore is compared, so "3_1042" matches
            // "1042". A key with no underscore is compared whole.
            return invalidated.contains(key.substring(key.indexOf("_") + 1));
        });
        return before - results.getResults().size();
    }
}
