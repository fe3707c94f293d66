/*
 * Tests search over five fixed documents in two modules, some lacking priority or site so that
 * missing values show up in sorting. Setup installs the recording search service API, indexes the
 * documents and waits until a match-all query finds all five. The sorted helper runs match-all
 * with the given sorts and returns ids in hit order. The tests cover keyword search, paging,
 * module and field filters, count-only results, sorting, facets, highlighted summaries and
 * host-side validation of hits.
 */
package com.adventnet.zoho.agent;

import static com.adventnet.zoho.agent.TestSupport.pkIds;
import static com.adventnet.zoho.agent.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.zoho.search.Sort;
import com.adventnet.zoho.search.SummaryConfig;
import com.adventnet.zoho.search.ZSSortField;
import com.adventnet.zoho.search.category.FacetConfig;
import com.adventnet.zoho.search.category.resultobjects.Category;
import com.adventnet.zoho.search.category.resultobjects.CategoryResult;
import com.adventnet.zoho.search.results.ResultObject;
import com.adventnet.zoho.search.results.SearchException;
import com.adventnet.zoho.search.util.QueryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SearchAgentTest {

    private static final String STORE = "search_docs";

    @BeforeAll
    static void indexDocuments() throws Exception {
        OPAgentUtil.initSearchServiceAPI(TestSupport.RecordingSearchServiceAPI.class);
        // Each row is id, module, data. Priority: 1 is 3, 2 is 1, 3 is 2, 5 is 5, 4 has none;
        // site: 1 is Pune, 3 is Chennai, the others have none.
        String[][] docs = {
            {"1", "1", "{\"title\":\"Core router down\",\"severity\":\"Critical\",\"type\":\"network\",\"priority\":3,\"site\":\"Pune\"}"},
            {"2", "1", "{\"title\":\"Printer out of paper\",\"severity\":\"Minor\",\"type\":\"hardware\",\"priority\":1}"},
            {"3", "1", "{\"title\":\"Router firmware update\",\"severity\":\"Major\",\"type\":\"network\",\"priority\":2,\"site\":\"Chennai\"}"},
            {"4", "2", "{\"title\":\"Replace core switch\",\"severity\":\"Critical\",\"type\":\"network\"}"},
            {"5", "2", "{\"title\":\"Laptop battery swelling\",\"severity\":\"Major\",\"type\":\"hardware\",\"priority\":5}"}};
        for (String[] doc : docs) {
            OPIndexAgentAPI.indexForFullChange(STORE, doc[0], doc[1], new JSONObject(doc[2]));
        }
        waitFor(() -> pkIds(STORE, "*:*").size() == 5);
    }

    private static List<String> sorted(Sort... sorts) throws Exception {
        OPSearchInputQueryObject input = new OPSearchInputQueryObject("*:*");
        input.setSort(sorts);
        return OPSearchAgentAPI.search(STORE, input).getPkIds();
    }

    @Test
    void keywordSearchFindsFetchesAndDescribesTheHits() throws Exception {
        OPSearchInputQueryObject input = new OPSearchInputQueryObject("router");
        input.setFieldToFetch(new ArrayList<>(List.of("title")));
        OPSearchResults results = OPSearchAgentAPI.search(STORE, input);
        assertEquals(2, results.getNoOfResults());
        // Hit order follows score, so the ids are compared as a sorted set.
        assertEquals(List.of("1", "3"), new ArrayList<>(new TreeSet<>(results.getPkIds())));
        ResultObject first = (ResultObject) results.getResults().get(0);
        assertTrue(first.getValue("title").toLowerCase().contains("router"));
        assertEquals("ziasearch", results.getServiceName());
        assertEquals(1, results.getPageNumber());

        // With the flags as passed, the processed form of "routers" matches the same two router
        // documents.
        String processed = QueryUtil.processQuery("routers", null, new String[]{"all_fields"}, false, false, false, false, false, true, false, false, true, false);
        assertEquals(2, OPSearchAgentAPI.search(STORE, new OPSearchInputQueryObject(processed)).getNoOfResults());

        // A blank query fails with error code 10104, and an unbalanced parenthesis also throws
        // SearchException.
        assertEquals(10104, assertThrows(SearchException.class, () -> OPSearchAgentAPI.search(STORE, new OPSearchInputQueryObject(" "))).getErrorCode());
        assertThrows(SearchException.class, () -> OPSearchAgentAPI.search(STORE, new OPSearchInputQueryObject("title:(router")));
    }

    @Test
    void pagingModuleAndFiltersNarrowTheHits() throws Exception {
        OPSearchInputQueryObject input = new OPSearchInputQueryObject("*:*");
        // Start counts from 0: with 5 hits, start 4 and page size 2 leave one hit on the page, and
        // the page number is 4 / 2 + 1 = 3.
        input.setStart(4);
        input.setNoOfResults(2);
        OPSearchResults page = OPSearchAgentAPI.search(STORE, input);
        assertEquals(5, page.getNoOfResults());
        assertEquals(1, page.getResults().size());
        assertEquals(3, page.getPageNumber());

        input = new OPSearchInputQueryObject("*:*");
        input.setModuleId("2");
        assertEquals(List.of("4", "5"), new ArrayList<>(new TreeSet<>(OPSearchAgentAPI.search(STORE, input).getPkIds())));

        input = new OPSearchInputQueryObject("*:*");
        // Type network keeps 1, 3 and 4; severity Critical or Minor drops 3 (Major), leaving 1 and
        // 4; NOT site Pune then drops 1.
        input.addANDFilter("type", List.of("network"));
        input.addORFilter("severity", List.of("Critical", "Minor"));
        assertEquals(List.of("1", "4"), new ArrayList<>(new TreeSet<>(OPSearchAgentAPI.search(STORE, input).getPkIds())));
        input.addNOTFilter("site", List.of("Pune"));
        assertEquals(List.of("4"), OPSearchAgentAPI.search(STORE, input).getPkIds());

        input = new OPSearchInputQueryObject("*:*");
        input.setNoOfResults(2);
        // With 5 hits above the page size of 2, only the count comes back and the result list is
        // empty.
        input.setReturnOnlyCountIfMoreResults(true);
        OPSearchResults countOnly = OPSearchAgentAPI.search(STORE, input);
        assertEquals(5, countOnly.getNoOfResults());
        assertTrue(countOnly.getResults().isEmpty());
    }

    @Test
    void sortingPlacesMissingValuesAsAsked() throws Exception {
        // Traced from the expected orders: plain priority is ascending with the missing 4 last;
        // (false, true) is still ascending but puts 4 first; (true, true) is descending with 4
        // first; (true, false) is descending with 4 last.
        assertEquals(List.of("2", "3", "1", "5", "4"), sorted(new Sort(new ZSSortField[]{new ZSSortField("priority")})));
        assertEquals(List.of("4", "2", "3", "1", "5"), sorted(new Sort(new ZSSortField[]{new ZSSortField("priority", false, true)})));
        assertEquals(List.of("4", "5", "1", "3", "2"), sorted(new Sort(new ZSSortField[]{new ZSSortField("priority", true, true)})));
        assertEquals(List.of("5", "1", "3", "2", "4"), sorted(new Sort(new ZSSortField[]{new ZSSortField("priority", true, false)})));
        // Chennai (3) sorts before Pune (1) ahead of the three without a site; descending with
        // missing first puts 2, 4, 5 ahead, then 1 and 3.
        assertEquals(List.of("3", "1"), sorted(new Sort(new ZSSortField[]{new ZSSortField("site")})).subList(0, 2));
        assertEquals(List.of("1", "3"), sorted(new Sort(new ZSSortField[]{new ZSSortField("site", true, true)})).subList(3, 5));
        // Expression values 10, 6, 4 and 2 put 5, 1, 3, 2 in that order, and 4, which has no
        // priority, comes last.
        assertEquals(List.of("5", "1", "3", "2", "4"), sorted(new Sort(null, "priority * 2", false)));
        // Type ascending puts hardware (2, 5) before network (1, 3, 4); descending priority within
        // each group gives 5, 2 and then 1, 3, with 4 last because it has no priority.
        assertEquals(List.of("5", "2", "1", "3", "4"), sorted(new Sort(new ZSSortField[]{new ZSSortField("type")}),
                new Sort(new ZSSortField[]{new ZSSortField("priority", true)})));
    }

    @Test
    void facetsCountTheValuesOfAllHits() throws Exception {
        OPSearchInputQueryObject input = new OPSearchInputQueryObject("*:*");
        // Only one hit is returned, yet facets count all five: severity has three distinct values,
        // type has network 3 and hardware 2, and a category count of 1 keeps only the top value.
        input.setNoOfResults(1);
        FacetConfig facetConfig = new FacetConfig(true);
        facetConfig.setCategoriesToFetch("severity,type");
        input.setFacetConfig(facetConfig);
        Category category = (Category) OPSearchAgentAPI.search(STORE, input).getCategoryResultObject();
        CategoryResult severity = category.getCategoryList().get(0);
        CategoryResult type = category.getCategoryList().get(1);
        assertEquals("severity", severity.getCategoryField());
        assertEquals(3, severity.getFacetList().size());
        assertEquals("[network (3), hardware (2)]", type.getFacetList().toString());

        facetConfig.setCategoryCount(1);
        category = (Category) OPSearchAgentAPI.search(STORE, input).getCategoryResultObject();
        assertEquals("[network (3)]", category.getCategoryList().get(1).getFacetList().toString());
    }

    @Test
    void summariesHighlightTheQueryWords() throws Exception {
        // Module 1 limits the hits to 1, 2 and 3; a summary over title and type gives two field
        // snippets, and the default summary wraps query words in em tags.
        OPSearchInputQueryObject input = new OPSearchInputQueryObject("router network");
        input.setModuleId("1");
        input.setSummaryConfig(new SummaryConfig(true, true, new String[]{"title", "type"}));
        ResultObject first = (ResultObject) OPSearchAgentAPI.search(STORE, input).getResults().get(0);
        assertTrue(first.getSummary().contains("<em>"), first.getSummary());
        assertEquals(2, first.getMultipleFieldSnippets().length());

        input.setSummaryConfig(new SummaryConfig(true, false, null));
        first = (ResultObject) OPSearchAgentAPI.search(STORE, input).getResults().get(0);
        assertTrue(first.getSummary().matches("(?i).*<em>(router|network)</em>.*"), first.getSummary());
    }

    @Test
    void validationDropsWhatTheHostInvalidates() throws Exception {
        OPSearchInputQueryObject input = new OPSearchInputQueryObject("router");
        input.setSearchCustomValidationObj(new JSONObject().put("role", "tech"));
        input.setZuid("77");
        input.setModuleId("1");
        // The host marks id 3 invalid, so of the router hits 1 and 3 only 1 remains, and the count
        // drops to match; clearing the list in finally keeps other tests unaffected.
        TestSupport.RecordingSearchServiceAPI.INVALID_PK_IDS.add("3");
        OPSearchResults results;
        try {
            results = OPSearchAgentAPI.search(STORE, input);
        } finally {
            TestSupport.RecordingSearchServiceAPI.INVALID_PK_IDS.clear();
        }
        assertEquals(List.of("1"), results.getPkIds());
        assertEquals(1, results.getNoOfResults());
        List<JSONObject> validated = TestSupport.RecordingSearchServiceAPI.VALIDATION_PARAMS;
        JSONObject params = validated.get(validated.size() - 1);
        // The last validation call received the custom object, the zuid and the module id set on
        // the input.
        assertEquals("tech/77/1", params.getJSONObject("customValidationObj").getString("role") + "/" + params.getString("zuid") + "/" + params.getString("moduleId"));
    }
}
