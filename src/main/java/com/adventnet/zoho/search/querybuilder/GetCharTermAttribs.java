package com.adventnet.zoho.search.querybuilder;

import com.adventnet.zoho.search.lucene.ZSQueryUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * The terms that an analyzer makes of a text, in order.
 */
public class GetCharTermAttribs {

    private static final Analyzer ANALYZER = ZSQueryUtil.getZSAnalyzer(false, false);
    private static final Analyzer ANALYZER_WITHOUT_STOP_WORDS = ZSQueryUtil.getZSAnalyzerWithoutStopWords(false, false, null);

    /**
     * With the index's analyzer, ZSQueryUtil.getZSAnalyzer(false, false).
     */
    public static ArrayList<String> getAttribs(String text) throws IOException {
        return getAttribs(text, ANALYZER);
    }

    public static ArrayList<String> getAttribsWithoutStopWords(String text) throws IOException {
        return getAttribs(text, ANALYZER_WITHOUT_STOP_WORDS);
    }

    public static ArrayList<String> getAttribs(String text, Analyzer analyzer) throws IOException {
        ArrayList<String> terms = new ArrayList<String>();
        try (TokenStream stream = analyzer.tokenStream(ZSQueryUtil.DEFAULT_FIELD, text)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            stream.reset();
            while (stream.incrementToken()) {
                terms.add(term.toString());
            }
            stream.end();
        }
        return terms;
    }
}
