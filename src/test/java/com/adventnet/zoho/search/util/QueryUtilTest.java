/*
 * Checks how QueryUtil builds Lucene queries from user text. The query expansions come first: each
 * switch must keep the exact-match clause unchanged and add exactly one clause of its own. Other
 * tests cover the XML form of a query and the tokens read back from it, splitting a long value
 * list once it passes the clause limit, span highlighting, and the prefix query for user
 * suggestions. The error cases check error code 10104 for empty or symbol-only text, and rejection
 * of more than one unescaped wildcard in a word.
 */
package com.adventnet.zoho.search.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.zoho.search.lucene.ZSQueryUtil;
import com.adventnet.zoho.search.results.SearchException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.xml.CoreParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.junit.jupiter.api.Test;

class QueryUtilTest {

    /**
     * Every name gets a boost of 1.
     */
    private static HashMap<String, Float> fields(String... names) {
        HashMap<String, Float> map = new HashMap<String, Float>();
        for (String name : names) {
            map.put(name, 1f);
        }
        return map;
    }

    /**
     * The switches named by letter: f fuzzy, s split, j join, y synonym, t stemming, x
     * transformation, o object detection. The field is "title", at boost 1.
     */
    private static BooleanQuery expand(String text, String on) throws Exception {
        // Every other flag stays false, so each case differs from the plain query only in the
        // switches named.
        return (BooleanQuery) QueryUtil.processQuery(text, fields("title"), false, on.contains("f"), on.contains("s"), on.contains("j"),
                on.contains("y"), on.contains("t"), on.contains("x"), false, false, false, false, on.contains("o"));
    }

    @Test
    void eachSwitchAddsItsExpansionNextToTheExactQuery() throws Exception {
        // With no switches on, the query has one clause that wraps the boosted term.
        assertEquals("((title:routers)^1.0)", expand("routers", "").toString());
        String[][] cases = {
            {"pritner", "f", "title:pritner~2"},
            {"routers", "t", "title:routing"},
            {"wifi", "y", "title:wlan"},
            {"wifi", "y", "title:\"wireless network\""},
            {"keyboard", "s", "title:\"key board\""},
            {"key board", "j", "title:keyboard"},
            {"routers", "x", "title:routing"},
            {"laptop", "x", "title:notebook"},
            {"printer", "o", "title:laserjet"},
        };
        // For each case, the plain query has one clause that lacks the expected text. The switched
        // query keeps that same clause first and adds exactly one more, which holds the expansion.
        // For example, "pritner" with f gives title:pritner~2, a fuzzy match within two edits.
        for (String[] c : cases) {
            BooleanQuery exact = expand(c[0], "");
            BooleanQuery expanded = expand(c[0], c[1]);
            assertEquals(1, exact.clauses().size(), c[0]);
            assertFalse(exact.toString().contains(c[2]), c[0]);
            assertEquals(2, expanded.clauses().size(), c[0] + " " + c[1]);
            assertEquals(exact.clauses().get(0), expanded.clauses().get(0), c[0] + " " + c[1]);
            assertTrue(expanded.clauses().get(1).getQuery().toString().contains(c[2]), c[0] + " " + c[1] + ": " + expanded);
        }
    }

    @Test
    void xmlQueryHoldsTheTermsOfTheExpandedQuery() throws Exception {
        // The one true flag sits where expand passes stemming, and the tokens read back show
        // "keyboards" together with "keyboard".
        String xml = QueryUtil.getQueryAsXML("keyboards", fields("title"), false, false, false, false, false, true, false, false, false,
                false, false, false);
        assertEquals(Set.of("keyboards", "keyboard"), QueryUtil.getTokensFromXMLQuery(xml, new HashSet<String>(Set.of("title"))));
        // Tokens are collected only for the fields asked for, so asking for "body" returns an
        // empty set.
        assertTrue(QueryUtil.getTokensFromXMLQuery(xml, new HashSet<String>(Set.of("body"))).isEmpty());
        // The XML must be valid input for Lucene's XML query parser, with "title" as its default
        // field.
        CoreParser parser = new CoreParser("title", ZSQueryUtil.getZSAnalyzer(false, false));
        assertNotNull(parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void criteriaPastTheClauseLimitIsChunked() throws Exception {
        String[] values = new String[1030];
        for (int i = 0; i < values.length; i++) {
            values[i] = "v" + i;
        }
        BooleanQuery query = (BooleanQuery) QueryUtil.getCriteriaQuery("id", values, QueryParser.Operator.OR);
        // The 1030 values split into a nested query of 1023 clauses plus 7 single-term clauses for
        // v1023 to v1029, for 8 clauses at the top level.
        assertEquals(1 + 7, query.clauses().size());
        BooleanQuery first = (BooleanQuery) query.clauses().get(0).getQuery();
        assertEquals(1023, first.clauses().size());
        assertEquals("id:v1029", query.clauses().get(7).getQuery().toString());
        for (BooleanClause clause : query.clauses()) {
            // With OR, the nested chunk and the loose terms are all SHOULD clauses.
            assertEquals(BooleanClause.Occur.SHOULD, clause.getOccur());
        }
        String text = QueryUtil.formCriteriaQuery("id", values, QueryParser.Operator.AND);
        // With AND, the text form nests the groups and marks every term as required with a plus
        // sign.
        assertTrue(text.startsWith("(+(+id:v0 +id:v1 "), text.substring(0, 40));
    }

    @Test
    void highlightWrapsTheWordsInASpanOfTheClass() throws Exception {
        // The match ignores case, but each hit keeps its original case inside the span.
        assertEquals("The <span class=\"hit\">Printer</span> is offline, <span class=\"hit\">printer</span> jams",
                QueryUtil.highlight("The Printer is offline, printer jams", "printer", "hit"));
    }

    @Test
    void userSuggestionQueryHasItsParts() throws Exception {
        HashMap<String, Float> name = fields("name");
        // For "john smi", each word becomes a required prefix clause on name. The joined form
        // "johnsmi" is added on name at boost 0.0, its reverse "imsnhoj" goes on rname, and
        // "johnsmi" goes on sname.
        String all = QueryUtil.formUserSuggestionQuery("john smi", name, fields("rname"), fields("sname")).toString();
        assertTrue(all.contains("+((name:john*)^1.0") && all.contains("+((name:smi*)^1.0)"), all);
        assertTrue(all.contains("(name:johnsmi*)^0.0"), all);
        assertTrue(all.contains("(rname:imsnhoj*)^1.0"), all);
        assertTrue(all.contains("(sname:johnsmi*)^1.0"), all);
        // A single word with no rname or sname fields gives only its own prefix clause, with no
        // joined or reversed form.
        String plain = QueryUtil.formUserSuggestionQuery("john", name, null, null).toString();
        assertTrue(plain.contains("(name:john*)^1.0"), plain);
        assertFalse(plain.contains("rname") || plain.contains("sname") || plain.contains("johnsmi"), plain);
        // Blank text gives null, and so does "--", even when an sname field is supplied.
        assertNull(QueryUtil.formUserSuggestionQuery("  ", name, null, null));
        assertNull(QueryUtil.formUserSuggestionQuery("--", name, null, fields("sname")));
    }

    @Test
    void badQueriesThrow() {
        // Blank text and null both fail with error code 10104.
        SearchException empty = assertThrows(SearchException.class, () -> expand("   ", ""));
        assertEquals(10104, empty.getErrorCode());
        assertEquals(10104, assertThrows(SearchException.class, () -> expand(null, "")).getErrorCode());
        // Text made only of special characters fails with some exception whose message carries
        // 10104, though not necessarily a SearchException.
        Exception specialOnly = assertThrows(Exception.class, () -> expand("!!!", ""));
        assertTrue(specialOnly.getMessage().contains("10104"), specialOnly.getMessage());
        assertThrows(MultipleWildcardsException.class, () -> expand("ab*c*", ""));
        // Two wildcards in one word are rejected, even with stemming on.
        assertThrows(MultipleWildcardsException.class, () -> expand("router ab**", "t"));
        // An escaped star is not counted as a wildcard, so one wildcard remains and the query is
        // accepted.
        assertDoesNotThrow(() -> expand("ab\\*c*", ""));
    }
}
