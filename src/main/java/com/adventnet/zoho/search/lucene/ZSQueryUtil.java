package com.adventnet.zoho.search.lucene;

import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.adventnet.zoho.search.lucene.luceneinterface.PrefixQueryInterface;
import com.adventnet.zoho.search.lucene.luceneinterface.TermQueryInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.classic.ClassicAnalyzer;
import org.apache.lucene.analysis.email.UAX29URLEmailTokenizer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.synonym.SynonymGraphFilter;
import org.apache.lucene.analysis.synonym.SynonymMap;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.TermQuery;

/**
 * The Lucene layer: boolean, term and prefix queries with their boosts, the analyzers, and the
 * query parsers. The index analyses all text with getZSAnalyzer(false, false), and searches parse
 * with getQueryParser on that analyzer, whose default field is "all_fields".
 */
public class ZSQueryUtil {

    public static final String DEFAULT_FIELD = "all_fields"; //No I18N

    public static BooleanQueryInterface getBooleanQuery() {
        return new BooleanQueryInterface(false);
    }

    public static BooleanQueryInterface getBooleanQuery(boolean disableCoord) {
        return new BooleanQueryInterface(disableCoord);
    }

    /**
     * A boolean query, or one held in a BoostQuery, as an interface carrying that boost; else null.
     */
    public static BooleanQueryInterface isInstanceOfBooleanQuery(Query query) {
        float boost = 1f;
        if (query instanceof BoostQuery) {
            boost = ((BoostQuery) query).getBoost();
            query = ((BoostQuery) query).getQuery();
        }
        return query instanceof BooleanQuery ? new BooleanQueryInterface((BooleanQuery) query, boost) : null;
    }

    public static TermQueryInterface isInstanceOfTermQuery(Query query) {
        float boost = 1f;
        if (query instanceof BoostQuery) {
            boost = ((BoostQuery) query).getBoost();
            query = ((BoostQuery) query).getQuery();
        }
        return query instanceof TermQuery ? new TermQueryInterface((TermQuery) query, boost) : null;
    }

    public static PrefixQueryInterface isInstanceOfPrefixQuery(Query query) {
        if (query instanceof BoostQuery) {
            query = ((BoostQuery) query).getQuery();
        }
        return query instanceof PrefixQuery ? new PrefixQueryInterface((PrefixQuery) query) : null;
    }

    /**
     * Wraps the query in a BoostQuery of this boost, replacing the boost it had.
     */
    public static Query setBoost(Query query, float boost) {
        if (query instanceof BoostQuery) {
            query = ((BoostQuery) query).getQuery();
        }
        return new BoostQuery(query, boost);
    }

    /**
     * The ZS analyzer with stop words kept.
     */
    public static Analyzer getZSAnalyzer(boolean tokenizeEmail, boolean asciiFolding) {
        return new ZSAnalyzer(tokenizeEmail, asciiFolding, null, null);
    }

    public static Analyzer getZSAnalyzer(boolean tokenizeEmail, boolean asciiFolding, SynonymMap.Builder builder) {
        return new ZSAnalyzer(tokenizeEmail, asciiFolding, null, builder);
    }

    /**
     * The ZS analyzer dropping English stop words.
     */
    public static Analyzer getZSAnalyzerWithoutStopWords(boolean tokenizeEmail, boolean asciiFolding, SynonymMap.Builder builder) {
        return new ZSAnalyzer(tokenizeEmail, asciiFolding, EnglishAnalyzer.ENGLISH_STOP_WORDS_SET, builder);
    }

    /**
     * The ZS analyzer dropping the stop words read from the reader, one per line; an empty reader
     * gives none.
     */
    public static Analyzer getZSAnalyzer(Reader stopWords) throws IOException {
        CharArraySet set = new CharArraySet(16, true);
        BufferedReader reader = new BufferedReader(stopWords);
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                set.add(line.trim());
            }
        }
        return new ZSAnalyzer(false, false, set, null);
    }

    public static Analyzer getClassicAnalyzer() {
        return new ClassicAnalyzer();
    }

    public static QueryParser getQueryParser(Analyzer analyzer) {
        return new QueryParser(DEFAULT_FIELD, analyzer);
    }

    /**
     * The per-field group that the parser builds for each unfielded term is marked coord-disabled,
     * as Lucene 4's parser built it; the query that joins the terms is not.
     */
    public static MultiFieldQueryParser getMultiFieldQueryParser(String[] fields, Analyzer analyzer, Map<String, Float> boosts) {
        return new MultiFieldQueryParser(fields, analyzer, boosts) {
            @Override
            protected Query getMultiFieldQuery(List<Query> queries) throws ParseException {
                Query query = super.getMultiFieldQuery(queries);
                if (query instanceof BooleanQuery) {
                    BooleanQueryInterface.rememberCoordDisabled((BooleanQuery) query);
                }
                return query;
            }
        };
    }

    public static Query getPhraseQuery(String field, List<String> tokens) {
        return new PhraseQuery(field, tokens.toArray(new String[0]));
    }

    /**
     * Adds the term texts of the query in the given fields (all fields when null). Terms under a
     * MUST_NOT clause and multi-term queries (prefix, wildcard, fuzzy) add nothing.
     */
    public static void addTokens(Query query, HashSet<String> fields, HashSet<String> tokens) {
        query.visit(new TermCollector(fields) {
            @Override
            void add(Term term) {
                tokens.add(term.text());
            }
        });
    }

    /**
     * As addTokens, with the term texts kept by field.
     */
    public static void addTokens(Query query, HashMap<String, HashSet<String>> fieldVsTokens, HashSet<String> fields) {
        query.visit(new TermCollector(fields) {
            @Override
            void add(Term term) {
                fieldVsTokens.computeIfAbsent(term.field(), f -> new HashSet<String>()).add(term.text());
            }
        });
    }

    private abstract static class TermCollector extends QueryVisitor {

        private final HashSet<String> fields;

        TermCollector(HashSet<String> fields) {
            this.fields = fields;
        }

        abstract void add(Term term);

        @Override
        public boolean acceptField(String field) {
            return fields == null || fields.contains(field);
        }

        @Override
        public void consumeTerms(Query query, Term... terms) {
            for (Term term : terms) {
                if (acceptField(term.field())) {
                    add(term);
                }
            }
        }

        @Override
        public QueryVisitor getSubVisitor(BooleanClause.Occur occur, Query parent) {
            return occur == BooleanClause.Occur.MUST_NOT ? QueryVisitor.EMPTY_VISITOR : this;
        }
    }

    /**
     * StandardTokenizer (UAX29URLEmailTokenizer when tokenizeEmail), LowerCaseFilter, then an
     * optional ASCIIFoldingFilter, StopFilter and SynonymGraphFilter (a graph filter: an index
     * that used synonyms would need a FlattenGraphFilter after it). normalize lowercases (and
     * folds), so the classic parser lowercases prefix, wildcard and fuzzy terms.
     */
    private static final class ZSAnalyzer extends Analyzer {

        private final boolean tokenizeEmail;
        private final boolean asciiFolding;
        private final CharArraySet stopWords;
        private final SynonymMap synonyms;

        ZSAnalyzer(boolean tokenizeEmail, boolean asciiFolding, CharArraySet stopWords, SynonymMap.Builder builder) {
            this.tokenizeEmail = tokenizeEmail;
            this.asciiFolding = asciiFolding;
            this.stopWords = stopWords == null || stopWords.isEmpty() ? null : stopWords;
            SynonymMap map = null;
            if (builder != null) {
                try {
                    map = builder.build();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            this.synonyms = map == null || map.fst == null ? null : map;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName) {
            Tokenizer source = tokenizeEmail ? new UAX29URLEmailTokenizer() : new StandardTokenizer();
            TokenStream stream = new LowerCaseFilter(source);
            if (asciiFolding) {
                stream = new ASCIIFoldingFilter(stream);
            }
            if (stopWords != null) {
                stream = new StopFilter(stream, stopWords);
            }
            if (synonyms != null) {
                stream = new SynonymGraphFilter(stream, synonyms, true);
            }
            return new TokenStreamComponents(source, stream);
        }

        @Override
        protected TokenStream normalize(String fieldName, TokenStream in) {
            TokenStream stream = new LowerCaseFilter(in);
            return asciiFolding ? new ASCIIFoldingFilter(stream) : stream;
        }
    }
}
