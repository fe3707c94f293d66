/*
 * Turns search-box text into Lucene queries and provides related query helpers. The main path
 * works in four steps. It escapes the text and rejects any token with more than one unescaped
 * star. It rewrites a trailing star into word-or-prefix alternatives. It then ORs an exact query,
 * parsed over the weighted default fields, with an optional findability part built from dictionary
 * data: transformations, object detection, stemming, synonyms, splits, joins and fuzzy matches.
 * Public overloads funnel into that path and differ in the features they switch on and whether
 * they return a Query, a string with an extra clause appended, or XML. The boost factors are
 * static fields shared by every call. The rest of the class builds criteria, suggestion, NOT and
 * combined queries, extracts tokens and highlights text.
 */
package com.adventnet.zoho.search.util;

import com.adventnet.zoho.search.lucene.ZSQueryUtil;
import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.adventnet.zoho.search.lucene.luceneinterface.PrefixQueryInterface;
import com.adventnet.zoho.search.lucene.luceneinterface.TermQueryInterface;
import com.adventnet.zoho.search.querybuilder.GetCharTermAttribs;
import com.adventnet.zoho.search.querybuilder.GlobalDictionary;
import com.adventnet.zoho.search.querybuilder.JoinQuery;
import com.adventnet.zoho.search.querybuilder.ObjectDetectionQuery;
import com.adventnet.zoho.search.querybuilder.QueryHelper;
import com.adventnet.zoho.search.querybuilder.QueryToXMLConverter;
import com.adventnet.zoho.search.querybuilder.SplitQuery;
import com.adventnet.zoho.search.querybuilder.TransformationQuery;
import com.adventnet.zoho.search.querybuilder.dataholder.DataTrie;
import com.adventnet.zoho.search.querybuilder.dataholder.DataTrieNode;
import com.adventnet.zoho.search.results.SearchException;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.synonym.SynonymMap;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class QueryUtil {

    private static final Logger LOGGER = Logger.getLogger(QueryUtil.class.getName());
    private static Pattern alphaNumericSpacePattern = Pattern.compile("[a-zA-Z0-9\\s]+"); //NO I18N
    private static Pattern alphaNumericPattern = Pattern.compile("[a-zA-Z0-9]+"); //No I18N
    private static Pattern emailPattern = Pattern.compile("^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$"); //No I18N
    private static Pattern alphaSpaceDotPattern = Pattern.compile("[a-zA-Z.\\s]+"); //No I18N
    /**
     * A non-space run, an uppercase AND, OR or NOT set off by whitespace, and another run. find()
     * looks for this anywhere, as in "cats AND dogs", while matches() needs the whole text to be
     * exactly that shape.
     */
    private static Pattern luceneOperators = Pattern.compile("(\\S+\\s+(AND|OR|NOT)\\s+\\S+)");//No I18N
    private static Pattern alphaPattern = Pattern.compile("[a-zA-Z]+");//No I18N
    /**
     * Allows ASCII letters and digits, ASCII punctuation, currency symbols and whitespace. Any
     * other character, such as an accented letter, keeps the text out of findability expansion and
     * out of the suggestion pattern query.
     */
    private static Pattern findabilityPattern = Pattern.compile("[a-zA-Z0-9\\p{Punct}|\\p{Sc}\\s]*");//No I18N
    /**
     * With matches(), this is true when the text holds at least one character from the listed
     * Unicode blocks, wherever it sits. It selects the re-tokenisation done in
     * expandRegionalLanguageWithOldTokenisation.
     */
    private static Pattern regionalLanguagePattern = Pattern.compile(".*(?=[\\u0B80-\\u0BFF\\u0900-\\u097F\\u0600-\\u06FF\\u0980-\\u09FF\\u0C00-\\u0C7F\\u0C80-\\u0CFF\\u0D00-\\u0D7F\\u1780-\\u17FF]).*");//No I18N
    /**
     * Matches a whole token of letters and digits containing at least one digit, then a single
     * dot, then letters only, as in "file1.txt" or "2.x". Such tokens get extra prefix handling in
     * getStartsWithSearchWord.
     */
    private static Pattern digitsPlusDigitsJflexPattern = Pattern.compile("^(?=.*\\d)[A-Za-z0-9]+\\.[A-Za-z]+$");
    /**
     * Multipliers applied to a field's weight for each kind of expansion clause. For example, a
     * stemmed form on a field weighted 2.0 gets 0.7 × 2.0 = 1.4. The fields are static, so any
     * change applies to every later call in the process. defaultBoost is the weight given to each
     * field when fields arrive as a plain array.
     */
    public static float fuzzyBoost = 0.1f;
    public static float splitJoinBoost = 0.5f;
    public static float synonymBoost = 0.1f;
    public static float stemmingBoost = 0.7f;
    public static float allFieldsBoost = 2.0f;
    public static float defaultBoost = 1.0f;
    private static HashSet<Class> tokenExtractionSupportedQueries = new HashSet<Class>();
    private static HashSet<Class> tokenExtractionNotSupportedQueries = new HashSet<Class>();

    /**
     * Although this is an instance method, it writes the static factors, so new values apply to
     * all callers at once. allFieldsBoost and defaultBoost are left as they are.
     */
    public void setBoostValues(float fuzzy, float splitJoin, float synonym, float stemming) {
        fuzzyBoost = fuzzy;
        splitJoinBoost = splitJoin;
        synonymBoost = synonym;
        stemmingBoost = stemming;
    }

    /**
     * Plain search. Every expansion flag is off and only tokenizeEmail is on, so the result is the
     * exact query alone, made required and followed by extraQuery.
     */
    public static String processQuery(String searchQuery, String extraQuery, String[] defaultFields) throws Exception {
        return processQuery(searchQuery, extraQuery, defaultFields, false, false, false, false, false, false, false, false, true, false);
    }

    /**
     * Same as the array form but with caller-supplied per-field weights; all expansion stays off.
     */
    public static String processQuery(String searchQuery, String extraQuery, HashMap defaultFieldVsBoostMap) throws Exception {
        return processQuery(searchQuery, extraQuery, defaultFieldVsBoostMap, false, false, false, false, false, false, false, false, true, false);
    }

    /**
     * Builds the Query with permutation and stop-word removal off, then returns its string form
     * wrapped as a required group. extraQuery is appended as raw query syntax, so it must parse on
     * its own. Blank text or the literal word "null" is ignored.
     */
    public static String processQuery(String searchQuery, String extraQuery, HashMap defaultFieldVsBoostMap, boolean enableOR, boolean enableFuzzy,
            boolean enableSplit, boolean enableJoin, boolean enableSynonymQuery, boolean enableStemming, boolean enableTransformations, boolean defaultQueryBoosting, boolean tokenizeEmail,
            boolean enableObjectDetection) throws Exception {

        Query query = processQuery(searchQuery, defaultFieldVsBoostMap, enableOR, enableFuzzy, enableSplit, enableJoin, enableSynonymQuery, enableStemming, enableTransformations, defaultQueryBoosting, tokenizeEmail, false, false, enableObjectDetection);

        // A query printing as title:foo becomes "+( title:foo ) ". The trailing space keeps an
        // appended clause separate, e.g. "+( title:foo ) +status:open".
        searchQuery = "+( " + query.toString() + " ) ";

        if (extraQuery != null && !extraQuery.trim().equals("") && !extraQuery.trim().equals("null")) {

            searchQuery = searchQuery + extraQuery;
        }

        LOGGER.log(Level.FINER, "Final Search query after Adding extraQuery::{0}   is  >>>>>>>> {1}", new Object[]{extraQuery, searchQuery});

        return searchQuery;
    }

    /**
     * Runs the full Query pipeline with every option exposed and passes the result to
     * QueryToXMLConverter. The XML therefore follows the same parsing and expansion rules as
     * processQuery.
     */
    public static String getQueryAsXML(String searchQuery, HashMap defaultFieldVsBoostMap, boolean enableOR, boolean enableFuzzy,
            boolean enableSplit, boolean enableJoin, boolean enableSynonymQuery, boolean enableStemming, boolean enableTransformations, boolean defaultQueryBoosting, boolean tokenizeEmail, boolean permute,
            boolean removeStopWords, boolean enableObjectDetection) throws Exception {
        Query finalQuery = processQuery(searchQuery, defaultFieldVsBoostMap, enableOR, enableFuzzy, enableSplit, enableJoin, enableSynonymQuery, enableStemming, enableTransformations, defaultQueryBoosting, tokenizeEmail, permute, removeStopWords, enableObjectDetection);
        return QueryToXMLConverter.getXMLString(finalQuery);
    }

    /**
     * Core pipeline. The result is a boolean query whose SHOULD clauses are the exact query and,
     * when allowed, the findability query. With no required clause at least one must match, so
     * expansion can only widen the match set. Empty or blank text throws SearchException from the
     * escaping step. A token with two unescaped stars throws MultipleWildcardsException before any
     * parsing.
     */
    public static Query processQuery(String searchQuery, HashMap defaultFieldVsBoostMap, boolean enableOR, boolean enableFuzzy,
            boolean enableSplit, boolean enableJoin, boolean enableSynonymQuery, boolean enableStemming, boolean enableTransformations, boolean defaultQueryBoosting, boolean tokenizeEmail, boolean permute,
            boolean removeStopWords, boolean enableObjectDetection) throws Exception {

        // The raw text is kept because the wildcard check and the parser's fallback escaping both
        // work from what was typed, not from the escaped form.
        String orgQuery = searchQuery;
        searchQuery = getQueryAfterEscapingSpecialChars(searchQuery);
        String searchQueryAfterEscaping = searchQuery;
        String searchWordWithoutWildcard = searchQueryAfterEscaping;

        // The text without its star feeds stop-word analysis, the findability checks and
        // expansion. Only one trailing star is removed, so "report*" gives "report".
        if (searchQueryAfterEscaping.endsWith("*")) {
            searchWordWithoutWildcard = searchQueryAfterEscaping.substring(0, searchQuery.length() - 1);
        }
        // Tokens are checked as typed, less the leading characters that escaping drops; a star the
        // user escaped ('\*') does not count. The escaped text cannot be checked: escaping turns
        // every inner star into '\*', so no token of it ever holds two.
        String[] whitespaceAnalyzedTokens = orgQuery.trim().split("\\s+");
        for (String token : whitespaceAnalyzedTokens) {
            // Examples: "a*b*" has two stars and throws. "*ab*" loses its leading star, leaving
            // "ab*" with one, and passes. "a\*b*" counts only the last star and passes.
            if (isTokenHasManyWildcard(token.replaceFirst("^[\\*\\%\\#\\?~]*", ""))) {
                throw new MultipleWildcardsException("More than one wildcard(*) not allowed in a token");
            }
        }

        // A trailing star marks a starts-with search. It is taken off and remembered so
        // findability can put it back on the last word.
        boolean wildcardPresent = false;

        //check the wildcard if any ###
        if (searchQuery.endsWith("*")) {
            wildcardPresent = true;
            searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
            // Unless the text is wrapped in quotes at both ends, it is reparsed and its last
            // clause becomes an OR of the word and its prefix. A quoted phrase followed by a star
            // is searched as the phrase alone.
            if (!searchQuery.startsWith("\"") || !searchQuery.endsWith("\"")) {
                searchQuery = getStartsWithSearchWord(searchQuery, tokenizeEmail);
            }
        }

        // These stop-word-free tokens are the ones looked up in the dictionary and joined. An
        // empty list means nothing survives filtering. Removal is then turned off so the parser
        // still has words to build the exact query from.
        ArrayList<String> analyzedTokensWithoutStopwords = GetCharTermAttribs.getAttribsWithoutStopWords(searchWordWithoutWildcard);
        if (analyzedTokensWithoutStopwords.size() == 0) {
            removeStopWords = false;
        } else if (searchWordWithoutWildcard.startsWith("\"") && searchWordWithoutWildcard.endsWith("*")) {
            // Quoted text that still ends with a star after the trailing one was taken off also
            // keeps its stop words.
            removeStopWords = false;
        }

        // The exact query is always the first clause; findability is only ever added beside it,
        // never in place of it.
        BooleanQueryInterface finalQuery = ZSQueryUtil.getBooleanQuery(true);

        Query exactQuery = getExactQuery(searchQuery, orgQuery, defaultFieldVsBoostMap, enableOR, tokenizeEmail, removeStopWords);

        finalQuery.add(exactQuery, BooleanClause.Occur.SHOULD);

        Matcher findabilityMatcher = findabilityPattern.matcher(searchWordWithoutWildcard);
        Matcher luceneOprMatcher = luceneOperators.matcher(searchWordWithoutWildcard);
        // Expansion needs all of the following: at least one feature on; only ASCII letters,
        // digits, punctuation, currency symbols and spaces; no uppercase AND/OR/NOT between two
        // words; and a loaded dictionary. Text like "cats AND dogs" therefore gets the exact query
        // only.
        if ((enableJoin || enableSplit || enableStemming || enableSynonymQuery || enableTransformations || enableFuzzy || enableObjectDetection) && findabilityMatcher.matches() && !luceneOprMatcher.find() && GlobalDictionary.getInstance().isDataLoadSuccessful()) {
            try {
                Query findabilityQueries = getFindabilityQuery(searchWordWithoutWildcard, orgQuery, defaultFieldVsBoostMap, enableOR, enableFuzzy, enableSplit, enableJoin, enableSynonymQuery, enableStemming, enableTransformations, tokenizeEmail, removeStopWords, analyzedTokensWithoutStopwords, wildcardPresent, permute, enableObjectDetection, defaultQueryBoosting);
                if (findabilityQueries != null) {
                    finalQuery.add(findabilityQueries, BooleanClause.Occur.SHOULD);
                }
            } catch (Exception ex) {
                // A failure while expanding is logged and dropped, so the caller still gets the
                // exact query rather than an error.
                LOGGER.log(Level.SEVERE, "Exception in findability query expansion ", ex);
            }
        }

        LOGGER.log(Level.FINER, "Final query is  >>>>>>>> {0}", finalQuery);
        // Tested on the text given to the exact query. Only when it holds a regional character is
        // the whole tree rewritten; other queries skip the extra walk.
        if (regionalLanguagePattern.matcher(searchQuery).matches()) {
            finalQuery = expandRegionalLanguageWithOldTokenisation(finalQuery);
        }
        return finalQuery.getQuery();
    }

    /**
     * Rebuilds the tree clause by clause, keeping each clause's occurrence. Nested boolean queries
     * are rewritten recursively and keep their boost. A term whose text holds a regional character
     * is analysed again with the classic analyzer. If that yields more than one token, the clause
     * becomes the term OR a phrase of those tokens. For example, a term field:T that splits into
     * t1 and t2 becomes (field:"t1 t2" OR field:T), with T's old boost on the group. Other clauses
     * pass through unchanged.
     */
    private static BooleanQueryInterface expandRegionalLanguageWithOldTokenisation(BooleanQueryInterface booleanQuery) throws Exception {
        BooleanQueryInterface resultQuery = ZSQueryUtil.getBooleanQuery();
        for (BooleanClause clause : booleanQuery.clauses()) {
            Query query = clause.getQuery();
            BooleanQueryInterface queryIntr = ZSQueryUtil.isInstanceOfBooleanQuery(query);
            if (queryIntr != null) {
                query = expandRegionalLanguageWithOldTokenisation(queryIntr).getQuery();
                query = ZSQueryUtil.setBoost(query, queryIntr.getBoost());
                resultQuery.add(query, clause.getOccur());
            } else {
                TermQueryInterface tqi;
                if ((tqi = ZSQueryUtil.isInstanceOfTermQuery(query)) != null) {
                    query = tqi.getQuery();
                    String queryStr = ((TermQuery) query).getTerm().text();
                    if (regionalLanguagePattern.matcher(queryStr).matches()) {
                        String field = ((TermQuery) query).getTerm().field();

                        ArrayList<String> tokens = GetCharTermAttribs.getAttribs(queryStr, ZSQueryUtil.getClassicAnalyzer());
                        if (tokens.size() > 1) {
                            // The boost moves from the term onto the combined group, so the term
                            // is reset to 1 first and the boost is not applied twice.
                            query = ZSQueryUtil.setBoost(query, 1);
                            Query phraseQuery = ZSQueryUtil.getPhraseQuery(field, tokens);
                            query = QueryHelper.combineQueries(QueryParser.Operator.OR, new Query[]{phraseQuery, query});
                            query = ZSQueryUtil.setBoost(query, tqi.getBoost());
                            resultQuery.add(query, clause.getOccur());
                        } else {
                            resultQuery.add(query, clause.getOccur());
                        }
                    } else {
                        resultQuery.add(query, clause.getOccur());
                    }
                } else {
                    resultQuery.add(query, clause.getOccur());
                }
            }
        }
        return resultQuery;
    }

    /**
     * Counts stars that do not directly follow a backslash and stops at the second one. So "ab*c*"
     * is true and "a\*bc*" is false; a star in position 0 always counts.
     */
    private static boolean isTokenHasManyWildcard(String token) {
        int wildCardCount = 0;
        for (int i = 0; i < token.length(); i++) {
            if (token.charAt(i) == '*' && !(i != 0 && token.charAt(i - 1) == '\\')) {
                wildCardCount++;
                if (wildCardCount > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The exact query: the text parsed over all default fields with their weights and no synonym
     * map.
     */
    private static Query getExactQuery(String searchQuery, String orgQuery, HashMap defaultFieldVsBoostMap, boolean enableOR, boolean tokenizeEmail, boolean removeStopWords) throws Exception {
        return setDefaultFields(searchQuery, orgQuery, defaultFieldVsBoostMap, enableOR, tokenizeEmail, removeStopWords, null);
    }

    /**
     * Builds the optional expansion half of processQuery and returns null instead of throwing. It
     * returns null for a quoted phrase or an email address, when nothing could be added, or when
     * any step fails; the caller then keeps only the exact query. The parts it ORs together are:
     * transformation and object-detection queries; the parsed text rewritten with stemming,
     * synonym, object, split and fuzzy alternatives; and a join query.
     */
    public static Query getFindabilityQuery(String searchWordWithoutWildcard, String orgQuery, HashMap defaultFieldVsBoostMap, boolean enableOR, boolean enableFuzzy,
            boolean enableSplit, boolean enableJoin, boolean enableSynonymQuery, boolean enableStemming, boolean enableTransformations, boolean tokenizeEmail, boolean removeStopWords, ArrayList<String> analyzedTokens,
            boolean wildcardPresent, boolean permuteQuery, boolean enableObjectDetection, boolean defaultQueryBoosting) {
        // Permutation means not every word must match. So the default operator becomes OR, and a
        // minimum count of matching clauses is set further down.
        if (permuteQuery) {
            enableOR = true;
        }
        try {

            Matcher emailMatcher = emailPattern.matcher(searchWordWithoutWildcard);
            if ((searchWordWithoutWildcard.startsWith("\"") && searchWordWithoutWildcard.endsWith("\"")) || emailMatcher.matches()) {
                return null;//Exact search cannot return null if all the findability features are disabled as it will be used as base query.
            }
            // Built before lowercasing, because the operator words are only recognised in upper
            // case. The checks below use matches(), so they block only text that is exactly one
            // word, an operator and one word.
            Matcher luceneOprmatcher = luceneOperators.matcher(searchWordWithoutWildcard);
            // Everything from here on, including the dictionary maps keyed by term text, works in
            // lower case.
            searchWordWithoutWildcard = searchWordWithoutWildcard.toLowerCase();
            BooleanQueryInterface combinedQuery = ZSQueryUtil.getBooleanQuery(true);
            String[] whitespaceAnalyzedTokens = searchWordWithoutWildcard.split("\\s+");
            Matcher alphaNumericSpaceMatcher = alphaNumericSpacePattern.matcher(searchWordWithoutWildcard);
            HashMap<String, String[]> stemmingData = new HashMap<String, String[]>();
            HashMap<String, String[]> synonymData = new HashMap<String, String[]>();
            HashMap<String, String[]> splitData = new HashMap<String, String[]>();
            HashMap<String, String[]> objectsData = new HashMap<String, String[]>();
            Matcher alphaSpaceDotMatcher = alphaSpaceDotPattern.matcher(searchWordWithoutWildcard);

            // Transformations apply only to text of letters, digits and spaces, or of letters,
            // dots and spaces. Turning synonyms on here makes the dictionary step below gather
            // synonym data even if the caller did not ask for it.
            if (!luceneOprmatcher.matches() && (enableTransformations) && (alphaNumericSpaceMatcher.matches() || alphaSpaceDotMatcher.matches())) //Have to check about date matching and url matching
            {
                enableSynonymQuery = true;
                String[] transformationTokens = whitespaceAnalyzedTokens;
                try {
                    // Analyzer tokens are preferred over whitespace pieces. An empty result or an
                    // analysis error falls back to the whitespace split.
                    ArrayList<String> analyzedForTransformation = GetCharTermAttribs.getAttribs(searchWordWithoutWildcard);
                    if (analyzedForTransformation != null && !analyzedForTransformation.isEmpty()) {
                        transformationTokens = analyzedForTransformation.toArray(new String[0]);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.FINER, "Falling back to whitespace tokens for transformation query", ex);
                }
                Query transformedQuery = TransformationQuery.getInstance().getTransformationQuery(transformationTokens, wildcardPresent, enableOR, defaultFieldVsBoostMap);
                if (transformedQuery != null) {
                    combinedQuery.add(transformedQuery, BooleanClause.Occur.SHOULD);
                }
            }
            // Object detection uses the whitespace pieces as they are and, like transformations,
            // forces synonym collection.
            if (!luceneOprmatcher.matches() && enableObjectDetection && alphaNumericSpaceMatcher.matches()) { //Have to check about date matching and url matching
                enableSynonymQuery = true;
                Query objectQuery = ObjectDetectionQuery.getInstance().getTransformationQuery(whitespaceAnalyzedTokens, wildcardPresent, enableOR, defaultFieldVsBoostMap);
                if (objectQuery != null) {
                    combinedQuery.add(objectQuery, BooleanClause.Occur.SHOULD);
                }
            }

            // Restoring the star makes the parser produce a prefix query for the last word, which
            // expandQuery then widens with an exact term. For example, "blue wid" with a star
            // becomes "blue wid*". A last piece containing punctuation gets no star.
            if (wildcardPresent && alphaNumericSpacePattern.matcher(whitespaceAnalyzedTokens[whitespaceAnalyzedTokens.length - 1]).matches()) { // restore the trailing wildcard when the last token is plain alphanumeric
                searchWordWithoutWildcard = searchWordWithoutWildcard.trim() + "*";
            }

            // The lowercased text is parsed again with the same fields and analyzer options as the
            // exact query, giving term and prefix leaves to expand.
            Query otherExpansionQuery = setDefaultFields(searchWordWithoutWildcard, orgQuery, defaultFieldVsBoostMap, enableOR, tokenizeEmail, removeStopWords, null);

            int minShouldMatch = -1;
            if (permuteQuery) {
                // Half the clauses rounded up, but never fewer than two: 5 clauses need 3, 3 need
                // 2, and 2 need 2. The value also goes to the join query, and stays -1 without
                // permutation.
                minShouldMatch = Math.max((int) Math.ceil(((BooleanQuery) otherExpansionQuery).clauses().size() / 2.0), 2);
            }
            BooleanQueryInterface otherExpansionQueryInterface;
            // The minimum is set only on a boolean query with more than one clause whose
            // isCoordDisabled flag is false.
            if (permuteQuery && (otherExpansionQueryInterface =ZSQueryUtil.isInstanceOfBooleanQuery(otherExpansionQuery)) != null && !otherExpansionQueryInterface.isCoordDisabled() && otherExpansionQueryInterface.clauses().size() > 1) {
                otherExpansionQueryInterface.setMinimumNumberShouldMatch(minShouldMatch);
                otherExpansionQuery = otherExpansionQueryInterface.getQuery();

            }

            // Dictionary lookups use the stop-word-free analyzer tokens. The resulting maps are
            // keyed by token text and reach the parsed terms only where the texts are equal.
            addStemmingSynonymSplitData(analyzedTokens, stemmingData, synonymData, splitData, objectsData, enableSplit, enableStemming, enableSynonymQuery, enableFuzzy, enableObjectDetection);

            otherExpansionQuery = expandQuery(otherExpansionQuery, stemmingData, synonymData, splitData, objectsData, enableStemming, enableSynonymQuery, enableSplit, enableFuzzy, enableObjectDetection, defaultFieldVsBoostMap, defaultQueryBoosting);
            if (otherExpansionQuery != null) {
                combinedQuery.add(otherExpansionQuery, BooleanClause.Occur.SHOULD);
            }
            // The join query is added only when it comes back as a boolean query with at least one
            // clause.
            if (!luceneOprmatcher.matches() && alphaNumericSpaceMatcher.matches() && enableJoin) {
                Query joinQuery = JoinQuery.formJoinQuery(analyzedTokens, defaultFieldVsBoostMap, enableOR, minShouldMatch);
                BooleanQueryInterface joinBQI;
                if ((joinBQI = ZSQueryUtil.isInstanceOfBooleanQuery(joinQuery)) != null && joinBQI.clauses().size() > 0) {
                    combinedQuery.add(joinQuery, BooleanClause.Occur.SHOULD);
                }
            }

            Query finalQuery = combinedQuery.getQuery();

            // An empty combination gives null, so the caller adds nothing rather than an empty
            // clause.
            if (!(combinedQuery.clauses().isEmpty())) {
                return finalQuery;
            } else {
                return null;
            }
        } catch (Exception ex) {
            // Failures here are logged only at FINER and turned into null.
            LOGGER.log(Level.FINER, "Exception when forming findability queries", ex);
            return null;
        }
    }

    /**
     * Fills the four maps, keyed by token, from the dictionary trie; only tokens of ASCII letters,
     * digits and spaces are looked up. Split data comes from SplitQuery for every such token.
     * Stemming, synonym and object data need a trie node with metadata. Stemming stores one array
     * per token. Synonym and object arrays from several ids are joined in id order, so ids giving
     * [a, b] and [c] leave [a, b, c]. Object data is found through the same synonym ids.
     */
    private static void addStemmingSynonymSplitData(ArrayList<String> analyzedTokens, HashMap<String, String[]> stemmingData, HashMap<String, String[]> synonymData, HashMap<String, String[]> splitData, HashMap<String, String[]> objectsData, boolean enableSplit, boolean enableStemming,
            boolean enableSynonymQuery, boolean enableFuzzy, boolean objectDetection) {
        // Without loaded data the maps stay empty, and expansion can then add only fuzzy clauses.
        if (!GlobalDictionary.getInstance().isDataLoadSuccessful()) {
            return;
        }
        DataTrie trie = GlobalDictionary.getInstance().getDataTrie();
        for (String token : analyzedTokens) {
            Matcher alphaNumericSpaceMatcher = alphaNumericSpacePattern.matcher(token);
            if (alphaNumericSpaceMatcher.matches()) {
                if (enableSplit) {
                    SplitQuery.populateSplitDataToBuilder(token, splitData, true);
                }
                DataTrieNode dataTrieNode = trie.getLastNodeOfToken(token);
                if (dataTrieNode != null && dataTrieNode.getDataTrieMetaData() != null) {
                    if (enableStemming) {
                        int stemmingId = dataTrieNode.getDataTrieMetaData().getStemmingId();
                        // -1 marks a token that belongs to no stemming group.
                        if (stemmingId != -1) {
                            String[] array = GlobalDictionary.getInstance().getStemmingData(stemmingId);
                            stemmingData.put(token, array);
                        }
                    }
                    if (enableSynonymQuery) {
                        ArrayList<Integer> synonymIds = dataTrieNode.getDataTrieMetaData().getSynonymId();
                        for (int id : synonymIds) {
                            String[] array = GlobalDictionary.getInstance().getSynonymData(id);
                            if (array != null) {
                                synonymData.merge(token, array, (known, more) -> Stream.concat(Arrays.stream(known), Arrays.stream(more)).toArray(String[]::new));
                            }
                        }
                    }
                    if (objectDetection) {
                        ArrayList<Integer> synonymIds = dataTrieNode.getDataTrieMetaData().getSynonymId();

                        for (int id : synonymIds) {
                            String[] array = GlobalDictionary.getInstance().getObjectData(id);
                            if (array != null) {
                                objectsData.merge(token, array, (known, more) -> Stream.concat(Arrays.stream(known), Arrays.stream(more)).toArray(String[]::new));
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Rewrites the parsed query bottom-up. A boolean query is rebuilt with the same flag,
     * minimum-should-match, occurrences and boost, expanding each clause in turn. A term query is
     * expanded directly. A prefix query first becomes prefix OR exact term, so "wid*" also scores
     * the whole word "wid", and that group is then expanded on the prefix text. Any other query,
     * such as a phrase, is returned unchanged.
     */
    private static Query expandQuery(Query intermediateQuery, HashMap<String, String[]> stemmingData, HashMap<String, String[]> synonymData, HashMap<String, String[]> splitData, HashMap<String, String[]> objectsData, boolean enableStemming,
            boolean enableSynonymQuery, boolean enableSplit, boolean enableFuzzy, boolean enableObjectDetection, HashMap<String, Float> defaultFieldVsBoostMap, boolean defaultQueryBoosting) {
        BooleanQueryInterface booleanQuery;
        if ((booleanQuery = ZSQueryUtil.isInstanceOfBooleanQuery(intermediateQuery)) != null) {
            BooleanQueryInterface finalQuery = ZSQueryUtil.getBooleanQuery(booleanQuery.isCoordDisabled());
            finalQuery.setMinimumNumberShouldMatch(booleanQuery.getMinimumNumberShouldMatch());
            Collection<BooleanClause> clauses = booleanQuery.clauses();
            for (BooleanClause clause : clauses) {
                BooleanClause.Occur occur = clause.getOccur();
                Query query = clause.getQuery();

                Query expandedQuery = expandQuery(query, stemmingData, synonymData, splitData, objectsData, enableStemming, enableSynonymQuery, enableSplit, enableFuzzy, enableObjectDetection, defaultFieldVsBoostMap, defaultQueryBoosting);
                finalQuery.add(expandedQuery, occur);
            }
            finalQuery.setBoost(booleanQuery.getBoost());
            return finalQuery.getQuery();
        }
        else {
            TermQueryInterface ti;
            if ((ti = ZSQueryUtil.isInstanceOfTermQuery(intermediateQuery)) != null) {
                TermQuery termQuery = (TermQuery) ti.getQuery();
                String field = termQuery.getTerm().field();
                String value = termQuery.getTerm().text();

                return expandSynonymStemmingSplitFuzzyToQuery(termQuery, field, value, enableStemming, enableSynonymQuery, enableSplit, enableFuzzy, enableObjectDetection, splitData, synonymData, stemmingData, objectsData, defaultFieldVsBoostMap, defaultQueryBoosting);
            }
            else {
                PrefixQueryInterface pi;
                if ((pi = ZSQueryUtil.isInstanceOfPrefixQuery(intermediateQuery)) != null) {
                    PrefixQuery prefixQuery = (PrefixQuery) pi.getQuery();
                    BooleanQueryInterface tempQuery = ZSQueryUtil.getBooleanQuery(true);
                    tempQuery.add(prefixQuery, BooleanClause.Occur.SHOULD);
                    Query termQuery = new TermQuery(prefixQuery.getPrefix());
                    // The exact term carries the field's own weight from the map.
                    termQuery = ZSQueryUtil.setBoost(termQuery, defaultFieldVsBoostMap.get(((TermQuery) termQuery).getTerm().field()));
                    tempQuery.add(termQuery, BooleanClause.Occur.SHOULD);
                    String field = prefixQuery.getPrefix().field();
                    String value = prefixQuery.getPrefix().text();
                    return expandSynonymStemmingSplitFuzzyToQuery(tempQuery.getQuery(), field, value, enableStemming, enableSynonymQuery, enableSplit, enableFuzzy, enableObjectDetection, splitData, synonymData, stemmingData, objectsData, defaultFieldVsBoostMap, defaultQueryBoosting);
                } else {
                    return intermediateQuery;
                }
            }
        }
    }

    /**
     * Returns the query unchanged when every feature is off. Otherwise it returns an OR of the
     * query and one clause per alternative found for the term text. Each alternative's boost is a
     * class factor times the field's weight, unboxed from the map, so the field needs an entry
     * there. With a field weight of 2.0, stems get 1.4, one-word synonyms and objects get 0.2, and
     * phrases get 1.0.
     */
    private static Query expandSynonymStemmingSplitFuzzyToQuery(Query query, String field, String value, boolean enableStemming, boolean enableSynonymQuery, boolean enableSplit, boolean enableFuzzy, boolean enableObjectDetection, HashMap<String, String[]> splitData, HashMap<String, String[]> synonymData, HashMap<String, String[]> stemmingData, HashMap<String, String[]> objectsData, HashMap<String, Float> defaultFieldVsBoostMap, boolean defaultQueryBoosting){
        String[] arr;
        if (!enableStemming && !enableSynonymQuery && !enableSplit && !enableFuzzy && !enableObjectDetection) {
            return query;
        }
        BooleanQueryInterface finalQuery = ZSQueryUtil.getBooleanQuery(true); // Disable coord factor while forming expansion queries
        finalQuery.add(query, BooleanClause.Occur.SHOULD);
        if (enableStemming) {
            if (stemmingData.containsKey(value)) {
                arr = stemmingData.get(value);
                for (String expansionTerm : arr) {
                    // Alternatives equal to the term itself are skipped so the original is not
                    // added twice.
                    if (!value.equals(expansionTerm)) {
                        Query temp = new TermQuery(new Term(field, expansionTerm));
                        temp = ZSQueryUtil.setBoost(temp, stemmingBoost * defaultFieldVsBoostMap.get(field));
                        finalQuery.add(temp, BooleanClause.Occur.SHOULD);
                    }
                }
            }
        }
        // Synonyms are added whenever data exists for the term. The data is gathered only when
        // synonyms were enabled or forced on by transformations or object detection.
        if (synonymData.size() > 0 && synonymData.containsKey(value)) {
            arr = synonymData.get(value);
            for (String expansionTerm : arr) {
                if (!value.equals(expansionTerm)) {
                    // A '|' joins the words of a multi-word synonym, so "new|york" becomes the
                    // phrase "new york" with the phrase factor rather than the synonym factor.
                    if (expansionTerm.contains("|")) {
                        String[] splitTokens = expansionTerm.split("\\|");
                        Query phraseQuery = QueryHelper.formPhraseQuery(field, splitTokens);
                        phraseQuery = ZSQueryUtil.setBoost(phraseQuery, splitJoinBoost * defaultFieldVsBoostMap.get(field));
                        finalQuery.add(phraseQuery, BooleanClause.Occur.SHOULD);
                    } else {
                        Query temp = new TermQuery(new Term(field, expansionTerm));
                        temp = ZSQueryUtil.setBoost(temp, synonymBoost * defaultFieldVsBoostMap.get(field));
                        finalQuery.add(temp, BooleanClause.Occur.SHOULD);
                    }
                }
            }
        }
        // Object alternatives follow the same rules as synonyms, including '|' for phrases.
        if (objectsData.size() > 0 && objectsData.containsKey(value)) {
            arr = objectsData.get(value);
            for (String expansionTerm : arr) {
                if (!value.equals(expansionTerm)) {
                    if (expansionTerm.contains("|")) {
                        String[] splitTokens = expansionTerm.split("\\|");
                        Query phraseQuery = QueryHelper.formPhraseQuery(field, splitTokens);
                        phraseQuery = ZSQueryUtil.setBoost(phraseQuery, splitJoinBoost * defaultFieldVsBoostMap.get(field));
                        finalQuery.add(phraseQuery, BooleanClause.Occur.SHOULD);
                    } else {
                        Query temp = new TermQuery(new Term(field, expansionTerm));
                        temp = ZSQueryUtil.setBoost(temp, synonymBoost * defaultFieldVsBoostMap.get(field));
                        finalQuery.add(temp, BooleanClause.Occur.SHOULD);
                    }
                }
            }
        }
        if (enableSplit) {
            if (splitData.containsKey(value)) {
                arr = splitData.get(value);
                for (String expansionTerm : arr) {
                    if (!value.equals(expansionTerm)) {
                        // Split entries use dots between their parts, so "note.book" becomes the
                        // phrase "note book".
                        String[] splitTokens = expansionTerm.split("\\.");                        
                        Query phraseQuery = ZSQueryUtil.getPhraseQuery(field, Arrays.asList(splitTokens));
                        phraseQuery = ZSQueryUtil.setBoost(phraseQuery, splitJoinBoost * defaultFieldVsBoostMap.get(field));
                        finalQuery.add(phraseQuery, BooleanClause.Occur.SHOULD);
                    }
                }
            }
        }

        /**
         * Handle Fuzzy: alphabetic values get a fuzzy query with the edit
         * distance given by getEditDistance, if it is not 0.
         */
        if (enableFuzzy) {
            Matcher fuzzyMatcher = alphaPattern.matcher(value);
            if (fuzzyMatcher.matches()) {
                // Words known to the dictionary get distance 0 and no fuzzy clause. Without
                // defaultQueryBoosting, the fuzzy clause keeps its own boost instead of the fuzzy
                // factor.
                int fuzzyDistance = getEditDistance(value);
                if (fuzzyDistance != 0) {
                    Query fq = new FuzzyQuery(new Term(field, value), fuzzyDistance);
                    if(defaultQueryBoosting){
                        fq = ZSQueryUtil.setBoost(fq, fuzzyBoost * defaultFieldVsBoostMap.get(field));
                    }
                    finalQuery.add(fq, BooleanClause.Occur.SHOULD);
                }
            }
        }
        return finalQuery.getQuery();
    }

    /**
     * Dictionary words never get fuzzy matching. An unknown word gets 2 edits when at least
     * minimumLengthForEditDistance2 long, otherwise 1 edit when at least minimumLengthforFuzzy
     * long, otherwise 0. Callers treat 0 as no fuzzy clause.
     */
    public static int getEditDistance(String token) {
        if (!GlobalDictionary.getInstance().hasWord(token)) {
            if (token.length() >= SearchDFSConstants.minimumLengthForEditDistance2) {
                return 2;
            } else if (token.length() >= SearchDFSConstants.minimumLengthforFuzzy) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Turns the field array into a map giving each field defaultBoost; a repeated field name keeps
     * a single entry.
     */
    public static String processQuery(String searchQuery, String extraQuery, String[] defaultFields, boolean enableOR, boolean enableFuzzy,
            boolean enableSplit, boolean enableJoin, boolean enableSynonymQuery, boolean enableStemming, boolean enableTransformations, boolean defaultQueryBoosting, boolean tokenizeEmail, boolean enableObjectDetection) throws Exception {
        HashMap defaultFieldVsBoostMap = new HashMap();
        for (int i = 0; i < defaultFields.length; i++) {
            defaultFieldVsBoostMap.put(defaultFields[i], defaultBoost);
        }
        return processQuery(searchQuery, extraQuery, defaultFieldVsBoostMap, enableOR, enableFuzzy, enableSplit, enableJoin, enableSynonymQuery, enableStemming, enableTransformations, defaultQueryBoosting, tokenizeEmail, enableObjectDetection);
    }

    /**
     * Same conversion, then the Query pipeline with permutation and stop-word removal off.
     */
    public static Query processQuery(String searchQuery, String[] defaultFields, boolean enableOR, boolean enableFuzzy, boolean enableSplit, boolean enableJoin, boolean enableSynonymQuery, boolean enableStemming, boolean enableTransformations, boolean defaultQueryBoosting, boolean tokenizeEmail, boolean enableObjectDetection) throws Exception {
        HashMap defaultFieldVsBoostMap = new HashMap();
        for (int i = 0; i < defaultFields.length; i++) {
            defaultFieldVsBoostMap.put(defaultFields[i], defaultBoost);
        }
        return processQuery(searchQuery, defaultFieldVsBoostMap, enableOR, enableFuzzy, enableSplit, enableJoin, enableSynonymQuery, enableStemming, enableTransformations, defaultQueryBoosting, tokenizeEmail, false, false, enableObjectDetection);
    }

    /**
     * Escapes the raw text token by token for the parser; null, empty or blank text throws
     * SearchException 10104. Only the listed characters and backslash are escaped. Quotes,
     * parentheses, plus signs and the like pass through, so phrase and grouping syntax still
     * reaches the parser. For example, "a-b* c:d" becomes "a\-b* c\:d", and "*foo" becomes "foo".
     */
    public static String getQueryAfterEscapingSpecialChars(String searchQuery) throws Exception {
        String finalQuery = null;
        String[] specialCharactersArr = new String[]{"{", "}", "[", "]", "^", ":", "-", "/", "!", "?", "*"};
        if (searchQuery != null) {
            searchQuery = searchQuery.trim();
        }
        if (searchQuery != null && !searchQuery.equals("")) {
            finalQuery = new String();
            String[] searchtokens = searchQuery.split("\\s+");
            // An operator word at either end has nothing on one side, which the parser cannot
            // accept. So it is lowercased into an ordinary word: "OR pizza" becomes "or pizza".
            // Operators in the middle stay.
            if (searchtokens[0].equals("AND") || searchtokens[0].equals("OR") || searchtokens[0].equals("NOT")) {
                searchtokens[0] = searchtokens[0].toLowerCase();
            }

            int lastIndex = searchtokens.length - 1;
            if (searchtokens[lastIndex].equals("AND") || searchtokens[lastIndex].equals("OR") || searchtokens[lastIndex].equals("NOT")) {
                searchtokens[lastIndex] = searchtokens[lastIndex].toLowerCase();
            }

            for (String searchtoken : searchtokens) {

                //check the wildcard if any ###
                boolean isWildcard = false;
                // The trailing star is removed before escaping, since '*' is in the list, and
                // added back afterwards so it stays a wildcard.
                if (searchtoken.endsWith("*")) {
                    isWildcard = true;
                    searchtoken = searchtoken.substring(0, searchtoken.length() - 1);
                }

                //escape the special chars for the search tokens ### 
                searchtoken = searchtoken.replace("\\", "\\\\"); //No i18N
                // Backslashes were doubled just before this; the ones the loop below adds come
                // later and are not doubled again. Leading stars, %, #, ?, ~ and control
                // whitespace are dropped, so a token cannot start with a wildcard. A token "**"
                // ends up as a lone "*".
                searchtoken = searchtoken.replaceAll("^[\\*\\%\\#\\?~\t\r\n]*", "");

                int length = specialCharactersArr.length;
                for (int i = 0; i < length; i++) {
                    if (searchtoken.contains(specialCharactersArr[i])) {
                        searchtoken = searchtoken.replace(specialCharactersArr[i], "\\" + specialCharactersArr[i]);// No I18N
                    }
                }

                //adding the wildcard if it is ended with wildcard ###
                if (isWildcard) {
                    searchtoken = searchtoken + "*";
                }

                // Tokens are rejoined with single spaces, so runs of whitespace collapse to one.
                searchtoken = searchtoken + " ";// No I18N
                finalQuery = finalQuery + searchtoken;
            }
            finalQuery = finalQuery.trim();
        } else {
            throw new SearchException(10104, "Search query cannot be empty or null");
        }
        return finalQuery;
    }

    /**
     * Makes the last word of a starts-with search match both as typed and as a prefix. The text is
     * parsed with the ZS analyzer; on failure it is escaped, then operator-lowered, and parsed
     * again. The parsed query's printed string is then edited at its last whitespace piece. A
     * third parse failure, or any other error, is rethrown as a plain Exception. If the query
     * prints as nothing, the text is returned as it stood after any escaping.
     */
    private static String getStartsWithSearchWord(String queryStr, boolean tokenizeEmail) throws Exception {
        try {
            String[] whitespaceAnalyzedTokens = queryStr.split("\\s+");
            for (int i = 0; i < whitespaceAnalyzedTokens.length; i++) {
                // Tokens like "file1.txt" get a star so the parser keeps a prefix form, which the
                // dotted branch below turns into part-wise matching.
                if (digitsPlusDigitsJflexPattern.matcher(whitespaceAnalyzedTokens[i]).matches()) {
                    whitespaceAnalyzedTokens[i] = whitespaceAnalyzedTokens[i] + "*";
                }
            }
            queryStr = String.join(" ", whitespaceAnalyzedTokens);

            Analyzer analyzer = ZSQueryUtil.getZSAnalyzer(tokenizeEmail, false);
            QueryParser parser = ZSQueryUtil.getQueryParser(analyzer);
            Query query = null;

            try {
                query = parser.parse(queryStr);
            } catch (Exception e) {
                LOGGER.log(Level.FINER, " unable to parse the search query {0} will escape the special characters for wild card search", queryStr);
                queryStr = QueryParser.escape(queryStr);

                try {
                    query = parser.parse(queryStr);
                } catch (Exception e2) {
                    LOGGER.log(Level.FINER, " unable to parse the search query after escaping special characters {0} will escape the lucene operators", queryStr);
                    queryStr = escapeLuceneOperators(queryStr);
                    query = parser.parse(queryStr);
                }
            }

            String queryMod = query.toString();

            if (queryMod.isEmpty()) {
                return queryStr;
            }

            if (!queryMod.endsWith("\"")) {
                String[] searchQueryArr = queryMod.split("\\s+");
                int lastIndex = searchQueryArr.length - 1;
                String openBracket = "( ";

                // A leading '+' marks a required clause. It moves outside the new group so the
                // group as a whole stays required: "+wor" becomes "+( wor OR wor* )".
                if (searchQueryArr[lastIndex].startsWith("+")) {
                    openBracket = "+( ";

                    searchQueryArr[lastIndex] = searchQueryArr[lastIndex].substring(1);
                }

                String baseToken = searchQueryArr[lastIndex];

                if (baseToken.endsWith("*")) {
                    baseToken = baseToken.substring(0, baseToken.length() - 1);
                    // Dotted tokens also match by their two parts. "file1.txt*" under a plain
                    // bracket becomes "( ( file1 AND txt*) OR ( file1.txt OR file1.txt*))".
                    if (digitsPlusDigitsJflexPattern.matcher(baseToken).matches()) {
                        String[] parts = baseToken.split("\\.");
                        searchQueryArr[lastIndex] = openBracket + "( " + parts[0] + " AND " + parts[1] + "*) OR ( " + baseToken + " OR " + baseToken + "*))";
                    } else {
                        searchQueryArr[lastIndex] = openBracket + baseToken + " OR " + baseToken + "* )";
                    }
                } else {
                    searchQueryArr[lastIndex] = openBracket + baseToken + " OR " + baseToken + "* )";
                }

                queryMod = String.join(" ", searchQueryArr).trim();

            } else {

                // When the printed query ends with a phrase, the phrase is kept and ORed with its
                // words as a prefix search. This happens only if the unquoted text holds nothing
                // but ASCII letters, digits, dots and spaces: a quoted big data becomes ("big
                // data") OR (big data*).
                String str = queryMod.replaceAll("\"", ""); //No I18N

                if (str.matches("[a-zA-Z0-9.\\s]*")) { //No i18N
                    queryMod = "(" + queryMod + ")" + " OR " + "(" + str + "*)"; //No i18N
                }
            }

            return queryMod;
        } catch (Exception e) {
            throw new Exception("Exception while parsing happened ,give a proper Query" + e);
        }
    }

    /**
     * Lowercases whole-word AND, OR and NOT so the parser reads them as terms. "cats AND dogs"
     * becomes "cats and dogs", while "ANDROID" is untouched.
     */
    private static String escapeLuceneOperators(String queryStr) {
        return queryStr
                .replaceAll("\\bAND\\b", "and")  //No i18N
                .replaceAll("\\bOR\\b", "or")    // No i18N
                .replaceAll("\\bNOT\\b", "not"); //No i18N
    }

    /**
     * Parses text over the map's fields, each with its weight, with AND or OR as the default
     * operator. It tries three inputs in turn: the given text; the raw text fully escaped, which
     * makes quotes and stars literal; and that escaped text with operator words lowercased. If all
     * fail, or the result prints as empty, a SearchException is raised. Every exception, those
     * included, leaves as a plain Exception whose message carries the cause's text.
     */
    private static Query setDefaultFields(String searchQuery, String orgQuery, HashMap defaultFieldVsBoostMap, boolean enableOR, boolean tokenizeEmail, boolean removeStopWords, SynonymMap.Builder builder) throws Exception {
        Query query = null;
        try {
            Analyzer analyzer;
            if (removeStopWords) {
                analyzer = ZSQueryUtil.getZSAnalyzerWithoutStopWords(tokenizeEmail, false, builder);
            } else {
                analyzer = ZSQueryUtil.getZSAnalyzer(tokenizeEmail, false, builder);
            }

            // whitespace analyzer for the nonempty_fields field
            HashMap<String, Analyzer> fieldVsAnalyzerMap = new HashMap<String, Analyzer>();
            // Only nonempty_fields is split on whitespace alone; every other field uses the chosen
            // ZS analyzer.
            fieldVsAnalyzerMap.put("nonempty_fields", new WhitespaceAnalyzer());
            PerFieldAnalyzerWrapper analyzerWrapper = new PerFieldAnalyzerWrapper(analyzer, fieldVsAnalyzerMap);

            Set keySet = defaultFieldVsBoostMap.keySet();
            // Field order follows the map's iteration order.
            String[] defaultFields = (String[]) keySet.toArray(new String[0]);
            MultiFieldQueryParser parser = ZSQueryUtil.getMultiFieldQueryParser(defaultFields, analyzerWrapper, defaultFieldVsBoostMap);
            
            if (enableOR) {
                parser.setDefaultOperator(MultiFieldQueryParser.OR_OPERATOR);
            } else {
                parser.setDefaultOperator(MultiFieldQueryParser.AND_OPERATOR);
            }

            try {
                query = parser.parse(searchQuery);
            } catch (Exception e) {
                //If escaping search query is not working lucene operators are escaped another attempt is made to find the query

                LOGGER.log(Level.FINER, " unable to parse the search query {0} will escape the search query for lucene special characters", searchQuery);
                searchQuery = QueryParser.escape(orgQuery);

                try {
                    query = parser.parse(searchQuery);
                } catch (Exception e2) {

                    LOGGER.log(Level.FINER, " unable to parse the search query after escaping {0}", searchQuery);
                    searchQuery = escapeLuceneOperators(searchQuery);

                    try {
                        query = parser.parse(searchQuery);
                    } catch (Exception e3) {

                        LOGGER.log(Level.FINER, " unable to parse the search query even after escaping special characters and operators {0}", searchQuery);
                        throw new SearchException(10104, "Search query given could not be parsed. Please check the search query");
                    }
                }
            }

            String queryStr = query.toString();
            if (queryStr == null || queryStr.trim().equals("")) {
                throw new SearchException(10104, "Search query might contains only special characters. Please give a valid search query");
            }
            return query;

        } catch (Exception e) {
            throw new Exception("Exception while parsing happened ,give a proper Query" + e);
        }
    }

    /**
     * Parses the query with the ZS analyzer and collects tokens for the given fields through
     * ZSQueryUtil.addTokens. It never throws. A parse error is logged at INFO and other errors at
     * SEVERE, and the tokens gathered so far are returned.
     */
    public static HashSet<String> getTokens(String query, HashSet<String> fields) {
        HashSet<String> tokens = new HashSet<String>();
        try {
            Analyzer analyzer = ZSQueryUtil.getZSAnalyzer(new StringReader(""));
            QueryParser parser = ZSQueryUtil.getQueryParser(analyzer);
            Query luceneQuery = parser.parse(query);
            ZSQueryUtil.addTokens(luceneQuery, fields, tokens);
            return tokens;
        } catch (ParseException ex) {
            LOGGER.log(Level.INFO, "Exception while parsing the given query");
            LOGGER.log(Level.FINER, "Parse Exception  ------> {0}", ex);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting Tokens for the given query ", ex);
        }
        return tokens;
    }

    private static boolean isTokenExtractionSupportedQuery(Query query) {
        try {
            Class declaringClass = query.getClass().getMethod("extractTerms", Set.class).getDeclaringClass();

            // Queries that don't override extractTerms inherit it from Query and can't supply tokens
            if (declaringClass.equals(Query.class)) {
                tokenExtractionNotSupportedQueries.add(declaringClass);
                return false;
            } else {
                tokenExtractionSupportedQueries.add(declaringClass);
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Delegates with a null field set.
     */
    public static HashMap<String, HashSet<String>> getFieldVsTokens(String query) throws Exception {
        return getFieldVsTokens(query, null);
    }

    /**
     * Maps each field to its tokens. Errors are logged, and the map built up to that point is
     * returned.
     */
    public static HashMap<String, HashSet<String>> getFieldVsTokens(String query, HashSet<String> fields) throws Exception {
        HashMap<String, HashSet<String>> fieldVsTokens = new HashMap<String, HashSet<String>>();
        try {
            // Stars and the fuzzy markers ~1 and ~2 are removed first, so "foo* bar~1" is parsed
            // as "foo bar" and yields plain terms.
            query = query.replaceAll("\\*", "").replaceAll("~1", "").replaceAll("~2", "");
            Analyzer analyzer = ZSQueryUtil.getZSAnalyzer(new StringReader(""));
            QueryParser parser = ZSQueryUtil.getQueryParser(analyzer);
            Query luceneQuery = parser.parse(query);
            ZSQueryUtil.addTokens(luceneQuery, fieldVsTokens, fields);
            return fieldVsTokens;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting Tokens for the given query ", ex);
        }
        return fieldVsTokens;

    }

    /**
     * Builds an escaped criteria query over the values and returns its printed form in
     * parentheses. AND makes every value required and OR makes any one enough; any other operator
     * throws.
     */
    public static String formCriteriaQuery(String field, JSONArray values, QueryParser.Operator operator) throws Exception {
        BooleanClause.Occur occur = getOccur(operator);
        BooleanQueryInterface bq = ZSQueryUtil.getBooleanQuery();
        for (int i = 0; i < values.length(); i++) {
            bq = addCriteriaToQuery(bq, field, values.getString(i), occur, i, true);
        }
        return "(" + bq.toString() + ")";
    }

    /**
     * Array form of the same string builder.
     */
    public static String formCriteriaQuery(String field, String[] values, QueryParser.Operator operator) throws Exception {
        BooleanClause.Occur occur = getOccur(operator);
        BooleanQueryInterface bq = ZSQueryUtil.getBooleanQuery();
        for (int i = 0; i < values.length; i++) {
            bq = addCriteriaToQuery(bq, field, values[i], occur, i, true);
        }
        return "(" + bq.toString() + ")";
    }

    /**
     * Collection form. The running counter drives the chunking in addCriteriaToQuery exactly as an
     * array index would.
     */
    public static String formCriteriaQuery(String field, Collection<String> values, QueryParser.Operator operator) throws Exception {
        BooleanClause.Occur occur = getOccur(operator);
        BooleanQueryInterface bq = ZSQueryUtil.getBooleanQuery();
        int i = 0;
        for (String value : values) {
            bq = addCriteriaToQuery(bq, field, value, occur, i++, true);
        }
        return "(" + bq.toString() + ")";
    }

    /**
     * Escapes each value before it becomes a term.
     */
    public static Query getCriteriaQuery(String field, JSONArray values, QueryParser.Operator operator) throws Exception {
        return getCriteriaQuery(field, values, operator, true);
    }

    /**
     * Unlike getCriteriaQuery, the values become terms without any escaping.
     */
    public static Query getAdvancedQueryCriteria(String field, JSONArray values, QueryParser.Operator operator) throws Exception {
        return getCriteriaQuery(field, values, operator, false);
    }

    /**
     * Returns the Query itself instead of its string; the escape flag chooses escaped or raw term
     * text.
     */
    public static Query getCriteriaQuery(String field, JSONArray values, QueryParser.Operator operator, boolean escape) throws Exception {
        BooleanClause.Occur occur = getOccur(operator);
        BooleanQueryInterface bq = ZSQueryUtil.getBooleanQuery();
        for (int i = 0; i < values.length(); i++) {
            bq = addCriteriaToQuery(bq, field, values.getString(i), occur, i, escape);
        }
        return bq.getQuery();
    }

    public static Query getCriteriaQuery(String field, String[] values, QueryParser.Operator operator) throws Exception {
        return getCriteriaQuery(field, values, operator, true);
    }

    public static Query getAdvancedQueryCriteria(String field, String[] values, QueryParser.Operator operator) throws Exception {
        return getCriteriaQuery(field, values, operator, false);
    }

    public static Query getCriteriaQuery(String field, String[] values, QueryParser.Operator operator, boolean escape) throws Exception {
        BooleanClause.Occur occur = getOccur(operator);
        BooleanQueryInterface bq = ZSQueryUtil.getBooleanQuery();
        for (int i = 0; i < values.length; i++) {
            bq = addCriteriaToQuery(bq, field, values[i], occur, i, escape);
        }
        return bq.getQuery();
    }

    public static Query getCriteriaQuery(String field, Collection<String> values, QueryParser.Operator operator) throws Exception {
        return getCriteriaQuery(field, values, operator, true);
    }

    public static Query getAdvancedQueryCriteria(String field, Collection<String> values, QueryParser.Operator operator) throws Exception {
        return getCriteriaQuery(field, values, operator, false);
    }

    public static Query getCriteriaQuery(String field, Collection<String> values, QueryParser.Operator operator, boolean escape) throws Exception {
        BooleanClause.Occur occur = getOccur(operator);
        BooleanQueryInterface bq = ZSQueryUtil.getBooleanQuery();
        int i = 0;
        for (String value : values) {
            bq = addCriteriaToQuery(bq, field, value, occur, i++, escape);
        }
        return bq.getQuery();
    }

    /**
     * Adds one value as a term clause. At index 1023, 2046 and so on, the query built so far
     * becomes the first clause of a new one with the same occurrence, so no level holds more than
     * 1024 clauses. Nesting AND inside AND, or OR inside OR, keeps the meaning. For example, 2500
     * values give three levels, the outer one holding the nested query plus the last 454 values.
     * Callers must keep the returned query, since it may be a new object.
     */
    private static BooleanQueryInterface addCriteriaToQuery(BooleanQueryInterface bq, String field, String value, BooleanClause.Occur occur, int i, boolean escape) {
        if (i != 0 && i % 1023 == 0) { //Bypassing value limit 1024 for criteria query by chunking it to smaller criteria query of length 1023.
            BooleanQueryInterface temp = bq;
            bq = ZSQueryUtil.getBooleanQuery();
            bq.add(temp.getQuery(), occur);
        }
        if (escape) {
            bq.add(new TermQuery(new Term(field, preprocessNotAnalyzedValue(value))), occur);
        } else {
            bq.add(new TermQuery(new Term(field, value)), occur);
        }
        return bq;
    }

    /**
     * Only AND and OR are accepted; null or any other value throws.
     */
    private static BooleanClause.Occur getOccur(QueryParser.Operator operator) throws Exception {
        if (operator == QueryParser.Operator.AND) {
            return BooleanClause.Occur.MUST;
        } else if (operator == QueryParser.Operator.OR) {
            return BooleanClause.Occur.SHOULD;
        }
        throw new Exception("Unsupported Operator Type");
    }

    /**
     * Reads query XML, turned into bytes with the platform's default charset. It gathers the text
     * of every TermQuery element whose field, taken from the element or an ancestor, is in fields.
     * A missing field name or blank text makes DOMUtils throw. That failure, like any other,
     * including a null fields set, is logged, and the tokens found before it are returned.
     */
    public static HashSet<String> getTokensFromXMLQuery(String xmlStr, HashSet<String> fields) {
        HashSet<String> tokens = new HashSet<String>();
        try {
            Document queryDoc = QueryHelper.parseXML(new ByteArrayInputStream(xmlStr.getBytes()));
            NodeList list = queryDoc.getElementsByTagName("TermQuery");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                String field = DOMUtils.getAttributeWithInheritanceOrFail(e, "fieldName");
                if (fields.contains(field)) {
                    tokens.add(DOMUtils.getNonBlankTextOrFail(e));
                }
            }
            return tokens;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting Tokens for the given query ", ex);
        }
        return tokens;
    }

    /**
     * Prepares a value for a field that is not analysed. It trims the value and escapes all query
     * syntax except one trailing star, which stays a wildcard. It then escapes spaces so the value
     * stays one term: "new york*" becomes "new\ york*", and "a:b" becomes "a\:b".
     */
    public static String preprocessNotAnalyzedValue(String query) {
        boolean wildcard = false;
        query = query.trim();
        if (query.endsWith("*")) {
            wildcard = true;
            query = query.substring(0, query.length() - 1);
        }
        query = QueryParser.escape(query);
        if (wildcard) {
            query = query + "*";
        }
        query = query.replaceAll(" ", "\\\\ "); //No I18N
        return query;
    }

    /**
     * Highlights the whole text as one fragment.
     */
    public static String highlight(String text, String query, String highlighterClass) throws Exception {
        return highlight(text, query, highlighterClass, text.length(), 1);
    }

    /**
     * Parses the query with the ZS analyzer and scores spans in the text. Each match is wrapped in
     * a span element with the given class. Up to noOfFragments fragments of about fragmentLength
     * characters are joined with "...". The text is analysed as field "f"; if the highlighter
     * gives null, the plain text is returned.
     */
    public static String highlight(String text, String query, String highlighterClass, int fragmentLength, int noOfFragments) throws Exception {
        Analyzer analyzer = ZSQueryUtil.getZSAnalyzer(new StringReader(""));
        QueryParser parser = ZSQueryUtil.getQueryParser(analyzer);
        SimpleHTMLFormatter formatter = new SimpleHTMLFormatter("<span class=\"" + highlighterClass + "\">", "</span>"); //No i18N
        QueryScorer queryScorer = new QueryScorer(parser.parse(query));
        Highlighter hl = new Highlighter(formatter, queryScorer);
        Fragmenter fragmenter = new SimpleSpanFragmenter(queryScorer, fragmentLength);
        hl.setTextFragmenter(fragmenter);
        TokenStream tokenStream = ZSQueryUtil.getZSAnalyzer(new StringReader("")).tokenStream("f", new StringReader(text)); //No i18N
        String outputText = hl.getBestFragments(tokenStream, text, noOfFragments, "...");
        if (outputText != null) {
            return outputText;
        }
        return text;
    }

    /**
     * Builds a suggestion query from optional concatenated, reverse and starts-with matches plus a
     * required per-token part. Blank input, or input the analyzer makes no token of, returns null.
     */
    public static Query formUserSuggestionQuery(String queryStr, HashMap<String, Float> fieldVsBoost, HashMap<String, Float> reverseFieldVsBoost, HashMap<String, Float> startsWithFieldVsBoost) throws Exception {
        if (queryStr == null || queryStr.trim().isEmpty()) {
            return null;
        }
        queryStr = queryStr.trim();
        BooleanQueryInterface finalQuery = ZSQueryUtil.getBooleanQuery();
        BooleanQueryInterface fieldsQuery = ZSQueryUtil.getBooleanQuery(true);
        Matcher alphaNumSpaceMatcher = alphaNumericPattern.matcher(queryStr);
        Matcher findabilityMatcher = findabilityPattern.matcher(queryStr);
        // Text with punctuation or spaces, but only from the findability set, also matches
        // all_fields as a whole with a boost of 500. It matches as a term when it ends with a
        // star, otherwise as a prefix. A plain single word like "abc" skips this.
        if (findabilityMatcher.matches() && !alphaNumSpaceMatcher.matches()) {
            Query patternQuery;
            if (queryStr.endsWith("*")) {
                patternQuery = QueryHelper.formTermQuery("all_fields", queryStr);
            } else {
                patternQuery = QueryHelper.formPrefixQuery("all_fields", queryStr);
            }
            patternQuery = ZSQueryUtil.setBoost(patternQuery, 500);
            finalQuery.add(patternQuery, BooleanClause.Occur.SHOULD);
        }

        ArrayList<String> tokenList = GetCharTermAttribs.getAttribs(queryStr);
        // Text that the analyzer makes no token of, such as punctuation alone, counts as blank.
        if (tokenList.isEmpty()) {
            return null;
        }

        //Handle bi-grams  -- Concatenated String details
        String concatQueryStr = tokenList.get(0);
        // With one token the analyzer's token is used. With more, the raw text with whitespace
        // removed is used, keeping case and punctuation: "New York" gives "NewYork".
        if (tokenList.size() > 1) {
            concatQueryStr = queryStr.replaceAll("\\s+", "");
            // The concatenated clauses get boost 0 × field weight, so they can make a document
            // match but add nothing to its score.
            Float concatenatedBoost = 0f;
            Iterator iterator = fieldVsBoost.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                String field = (String) pair.getKey();
                Float boost = (Float) pair.getValue();
                Query concatenatedQuery;
                if (queryStr.endsWith("*")) {
                    concatenatedQuery = QueryHelper.formTermQuery(field, concatQueryStr);
                } else {
                    concatenatedQuery = QueryHelper.formPrefixQuery(field, concatQueryStr);
                }
                concatenatedQuery = ZSQueryUtil.setBoost(concatenatedQuery, concatenatedBoost * boost);
                fieldsQuery.add(concatenatedQuery, BooleanClause.Occur.SHOULD);
            }
        }

        //Handle bi-grams  -- Reverse String details
        if (reverseFieldVsBoost != null && !(concatQueryStr.endsWith("*"))) {
            // Reverse fields are searched by prefix with the reversed string, "newyork" giving
            // "kroywen", each at its own weight. This is skipped when the string ends with a star.
            String revStr = new StringBuilder(concatQueryStr).reverse().toString();//Concatenated String Used for finding the reverse Query
            Float revConcatenatedBoost = 1f;
            Iterator iterator = reverseFieldVsBoost.entrySet().iterator();

            BooleanQueryInterface reverseQry = ZSQueryUtil.getBooleanQuery(true);

            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                String field = (String) pair.getKey();
                Float boost = (Float) pair.getValue();
                Query revConcatenatedQuery = QueryHelper.formPrefixQuery(field, revStr);
                revConcatenatedQuery = ZSQueryUtil.setBoost(revConcatenatedQuery, revConcatenatedBoost * boost);
                reverseQry.add(revConcatenatedQuery, BooleanClause.Occur.SHOULD);
            }
            BooleanQueryInterface notReverseCriteria = ZSQueryUtil.getBooleanQuery();
            for (int i = 0; i < tokenList.size(); i++) {
                notReverseCriteria.add(QueryHelper.formTermQuery("all_fields", tokenList.get(i)), BooleanClause.Occur.MUST); //No i18N
            }
            // Boost 0 keeps the exclusion criteria from adding any score.
            notReverseCriteria.setBoost(0f);
            fieldsQuery.add(QueryHelper.applyNotCriteria(reverseQry.getQuery(), notReverseCriteria.getQuery()), BooleanClause.Occur.SHOULD); //reverse matches, excluding documents that contain all the tokens
        }

        //Handle term Wise queries

        BooleanQueryInterface termWiseQuery = ZSQueryUtil.getBooleanQuery();
        // Each token becomes a MUST group, so a term-wise match needs every token in some field,
        // by prefix or exact term, or through the optional fuzzy match in all_fields.
        for (int i = 0; i < tokenList.size(); i++) {
            String token = tokenList.get(i);
            float proxFuzzyBoost = 0f;
            float prefixBoost = 1f;
            int editDistance = getEditDistance(token);
            Query fq = null;
            if (editDistance != 0) {
                Term allFieldTerm = new Term("all_fields", token);
                // The fuzzy match keeps the first character fixed (prefix length 1) and uses the
                // distance from getEditDistance. Its boost is 0, so a typo match can qualify a
                // document but not raise its score.
                fq = new FuzzyQuery(allFieldTerm, editDistance, 1);
                fq = ZSQueryUtil.setBoost(fq, proxFuzzyBoost);
                Query tq = new PrefixQuery(allFieldTerm);
                tq = ZSQueryUtil.setBoost(tq, 0f);//exclude prefix matches from the fuzzy query
                fq = QueryHelper.applyNotCriteria(fq, tq);
            }

            Iterator iterator = fieldVsBoost.entrySet().iterator();
            BooleanQueryInterface bq = ZSQueryUtil.getBooleanQuery();
            while (iterator.hasNext()) {

                Map.Entry pair = (Map.Entry) iterator.next();
                String field = (String) pair.getKey();
                Float boost = (Float) pair.getValue();


                Term term = new Term(field, token);
                if (token.length() > 1) //single characters use a term query instead of a prefix query
                {
                    Query pq = new PrefixQuery(term);
                    pq = ZSQueryUtil.setBoost(pq, prefixBoost * boost);
                    bq.add(pq, BooleanClause.Occur.SHOULD);
                } else {
                    Query tq = new TermQuery(term);
                    tq = ZSQueryUtil.setBoost(tq, prefixBoost * boost);
                    bq.add(tq, BooleanClause.Occur.SHOULD);
                }
            }
            if (fq != null) {
                bq.add(fq, BooleanClause.Occur.SHOULD);
            }
            termWiseQuery.add(bq.getQuery(), BooleanClause.Occur.MUST);
        }

        // fieldsQuery holds only SHOULD clauses, so a document must match the concatenated,
        // reverse or term-wise part.
        fieldsQuery.add(termWiseQuery.getQuery(), BooleanClause.Occur.SHOULD);

        // When starts-with fields are given, matching them by the concatenated string is an
        // alternative to fieldsQuery. Either way the result is required in finalQuery, while the
        // pattern query stays optional.
        if (startsWithFieldVsBoost != null) {
            float startsWithBoost = 1f;
            Iterator iterator = startsWithFieldVsBoost.entrySet().iterator();
            BooleanQueryInterface startsWithFieldsQuery = ZSQueryUtil.getBooleanQuery();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                String field = (String) pair.getKey();
                Float boost = (Float) pair.getValue();
                Query startsWithQuery;
                if (queryStr.endsWith("*")) {
                    startsWithQuery = QueryHelper.formTermQuery(field, concatQueryStr);
                } else {
                    startsWithQuery = QueryHelper.formPrefixQuery(field, concatQueryStr);
                }
                startsWithQuery = ZSQueryUtil.setBoost(startsWithQuery, startsWithBoost * boost);
                startsWithFieldsQuery.add(startsWithQuery, BooleanClause.Occur.SHOULD);
            }
            finalQuery.add(QueryHelper.combineQueries(QueryParser.Operator.OR, new Query[]{startsWithFieldsQuery.getQuery(), fieldsQuery.getQuery()}), BooleanClause.Occur.MUST);
        } else {
            finalQuery.add(fieldsQuery.getQuery(), BooleanClause.Occur.MUST);
        }
        return finalQuery.getQuery();
    }

    /**
     * Runs the whole processQuery pipeline once per field, each time with that field alone at
     * weight 1.0. Each result is wrapped in a constant-score query boosted by the field's weight,
     * and the maximum is taken with no tie-break. A document matching title at 3.0 and body at 1.0
     * scores 3.0. A parse failure for any field fails the whole call.
     */
    public static Query processQueryMax(String searchQuery, HashMap<String, Float> defaultFieldVsBoostMap, boolean enableOR, boolean enableFuzzy, boolean enableSplit, boolean enableJoin, boolean enableSynonymQuery, boolean enableStemming, boolean enableTransformations, boolean defaultQueryBoosting, boolean tokenizeEmail, boolean permute, boolean removeStopWords, boolean enableObjectDetection) throws Exception {
        ArrayList<Query> queryList = new ArrayList<>();
        for (Map.Entry<String, Float> entry : defaultFieldVsBoostMap.entrySet()) {
            HashMap<String, Float> fieldMap = new HashMap<String, Float>();
            fieldMap.put(entry.getKey(), 1.0f);
            Query fieldQuery = processQuery(searchQuery, fieldMap, enableOR, enableFuzzy, enableSplit, enableJoin, enableSynonymQuery, enableStemming, enableTransformations, defaultQueryBoosting, tokenizeEmail, permute, removeStopWords, enableObjectDetection);
            Query fieldWrapperQuery = new ConstantScoreQuery(fieldQuery);
            Query boostQuery = ZSQueryUtil.setBoost(fieldWrapperQuery, entry.getValue().floatValue());
            queryList.add(boostQuery);
        }
        return new DisjunctionMaxQuery(queryList, 0.0f);
    }

    /**
     * AND makes every query required; OR, or any other value including null, makes each optional.
     * Any null or empty query, as judged by isEmpty, throws.
     */
    public static Query combineQueries(QueryParser.Operator operator, Query... arr) {
        BooleanQueryInterface booleanQuery = ZSQueryUtil.getBooleanQuery();
        BooleanClause.Occur occur = operator == QueryParser.Operator.AND ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;
        for (int i = 0; i < arr.length; i++) {
            if (isEmpty(arr[i])) {
                throw new RuntimeException("Query cannot be empty or null");
            }
            booleanQuery.add(arr[i], occur);
        }
        return booleanQuery.getQuery();
    }

    /**
     * Matches primaryQuery while excluding notCriteria. Both must be non-empty by isEmpty,
     * otherwise a RuntimeException is thrown.
     */
    public static Query formNOTQuery(Query primaryQuery, Query notCriteria) {
        if (isEmpty(primaryQuery)) {
            throw new RuntimeException("Primary query cannot be empty or null");
        }
        if (isEmpty(notCriteria)) {
            throw new RuntimeException("NOT criteria query cannot be empty or null");
        }
        BooleanQueryInterface booleanQuery = ZSQueryUtil.getBooleanQuery();
        booleanQuery.add(primaryQuery, BooleanClause.Occur.MUST);
        booleanQuery.add(notCriteria, BooleanClause.Occur.MUST_NOT);
        return booleanQuery.getQuery();
    }

    /**
     * A query is empty when it is null, or when it is a boolean or disjunction-max query with no
     * non-empty part, checked recursively. So a boolean holding only an empty boolean is empty.
     * Any other query type, such as a single term, counts as non-empty.
     */
    public static boolean isEmpty(Query query) {
        BooleanQueryInterface bqi;
        if (query == null) {
            return true;
        } else if ((bqi = ZSQueryUtil.isInstanceOfBooleanQuery(query)) !=null) {
            if (!bqi.clauses().isEmpty()) {
                for (BooleanClause clause : bqi.clauses()) {
                    if (!isEmpty(clause.getQuery())) {
                        return false;
                    }
                }
            }
            return true;
        } else if (query instanceof DisjunctionMaxQuery) {
            if (!((DisjunctionMaxQuery)query).getDisjuncts().isEmpty()) {
                for (Query clause : ((DisjunctionMaxQuery)query).getDisjuncts()) {
                    if (!isEmpty(clause)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
