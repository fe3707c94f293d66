/*
 * Turns a Lucene query tree into an XML string. getXMLString builds a DOM document whose root is
 * the element toElement makes, then serialises it without an XML declaration. toElement walks the
 * tree recursively and multiplies the boosts of nested BoostQuery wrappers into one value, which
 * it writes as a boost attribute on the first element that is not a boost. Boolean clauses recurse
 * starting again at boost 1. termElement and userQuery build the leaf elements, and occurs maps
 * each clause's Occur to its attribute value.
 */
package com.adventnet.zoho.search.querybuilder;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a query in Lucene's XML query format (org.apache.lucene.queryparser.xml.CoreParser):
 * BooleanQuery with Clause occurs="must|should|mustNot", TermQuery with fieldName and the term as
 * text, a phrase as SpanNear of SpanTerms, prefix, wildcard and fuzzy queries as a UserQuery on
 * their field, and any other query as a UserQuery of its text. A boost is a boost attribute.
 */
public class QueryToXMLConverter {

    public static String getXMLString(Query query) throws Exception {
        // Each call builds its own empty DOM document, so calls share no state.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The top-level query starts at boost 1, so a query without a boost gets no boost
        // attribute.
        doc.appendChild(toElement(doc, query, 1f));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Without this setting the output would begin with an <?xml ...?> declaration; the caller
        // gets only the query element.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //No I18N
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    private static Element toElement(Document doc, Query query, float boost) {
        if (query instanceof BoostQuery) {
            // Nested boosts multiply and the BoostQuery itself makes no element: a boost of 2
            // around a boost of 1.5 around a TermQuery gives one TermQuery element with boost 3.0.
            return toElement(doc, ((BoostQuery) query).getQuery(), boost * ((BoostQuery) query).getBoost());
        }
        Element element;
        if (query instanceof BooleanQuery) {
            BooleanQuery booleanQuery = (BooleanQuery) query;
            element = doc.createElement("BooleanQuery");
            // The attribute is written only when it is positive; the default of zero leaves it
            // out.
            if (booleanQuery.getMinimumNumberShouldMatch() > 0) {
                element.setAttribute("minimumNumberShouldMatch", Integer.toString(booleanQuery.getMinimumNumberShouldMatch()));
            }
            for (BooleanClause clause : booleanQuery.clauses()) {
                Element clauseElement = doc.createElement("Clause");
                clauseElement.setAttribute("occurs", occurs(clause.getOccur()));
                // Each clause starts again at boost 1 because a boost on the enclosing query is
                // set on the BooleanQuery element below, not pushed into its children.
                clauseElement.appendChild(toElement(doc, clause.getQuery(), 1f));
                element.appendChild(clauseElement);
            }
        } else if (query instanceof TermQuery) {
            element = termElement(doc, "TermQuery", ((TermQuery) query).getTerm());
        } else if (query instanceof PhraseQuery) {
            PhraseQuery phraseQuery = (PhraseQuery) query;
            element = doc.createElement("SpanNear");
            element.setAttribute("slop", Integer.toString(phraseQuery.getSlop()));
            element.setAttribute("inOrder", "true");
            // Only the terms are written, in the order getTerms returns them; the span is ordered,
            // with the phrase's slop.
            for (Term term : phraseQuery.getTerms()) {
                element.appendChild(termElement(doc, "SpanTerm", term));
            }
        } else if (query instanceof PrefixQuery) {
            Term prefix = ((PrefixQuery) query).getPrefix();
            // The prefix is escaped for the classic query syntax so that its special characters
            // stay literal, and the added '*' makes it a prefix search: prefix a+b on field title
            // gives the text a\+b* with fieldName title.
            element = userQuery(doc, prefix.field(), QueryParser.escape(prefix.text()) + "*");
        } else if (query instanceof WildcardQuery) {
            Term term = ((WildcardQuery) query).getTerm();
            // The pattern is passed as it stands, so its '*' and '?' keep their wildcard meaning
            // in the user query.
            element = userQuery(doc, term.field(), term.text());
        } else if (query instanceof FuzzyQuery) {
            FuzzyQuery fuzzyQuery = (FuzzyQuery) query;
            Term term = fuzzyQuery.getTerm();
            // The escaped term is followed by '~' and the edit distance: term color with maxEdits
            // 2 gives color~2.
            element = userQuery(doc, term.field(), QueryParser.escape(term.text()) + "~" + fuzzyQuery.getMaxEdits());
        } else {
            element = doc.createElement("UserQuery");
            // Every other query type falls back to its toString text, with no fieldName attribute.
            element.setTextContent(query.toString());
        }
        // Only a value of exactly 1 leaves the attribute out; any other product, including one
        // below 1 such as 0.5, is written with Float.toString.
        if (boost != 1f) {
            element.setAttribute("boost", Float.toString(boost));
        }
        return element;
    }

    /**
     * TermQuery and SpanTerm share this builder: the field goes into fieldName, and the term text
     * goes in raw and unescaped as the element's text.
     */
    private static Element termElement(Document doc, String name, Term term) {
        Element element = doc.createElement(name);
        element.setAttribute("fieldName", term.field());
        element.setTextContent(term.text());
        return element;
    }

    /**
     * Leaf element for prefix, wildcard and fuzzy queries: the field is an attribute, and the
     * query-syntax string is the element's text.
     */
    private static Element userQuery(Document doc, String field, String text) {
        Element element = doc.createElement("UserQuery");
        element.setAttribute("fieldName", field);
        element.setTextContent(text);
        return element;
    }

    private static String occurs(BooleanClause.Occur occur) {
        // FILTER and SHOULD both fall to the default and are written as should.
        switch (occur) {
            case MUST:
                return "must";
            case MUST_NOT:
                return "mustNot";
            default:
                return "should";
        }
    }
}
