/*
 * Tests the index agent end to end, from change calls to searchable documents. Every change call
 * returns before its document is indexed, so each test polls with waitFor before it asserts. The
 * tests run in their declared order: the first runs before any search service API class is
 * installed, and later ones install a recording class whose static lists capture full-change
 * requests and notify results. Covered are full, partial, delete-and-add, delete, criteria delete
 * and bulk changes, notify ids, and the gating of pending work by the process-changes flag and the
 * store lock.
 */
package com.adventnet.zoho.agent;

import static com.adventnet.zoho.agent.TestSupport.RecordingSearchServiceAPI.FULL_CHANGE_REQUESTS;
import static com.adventnet.zoho.agent.TestSupport.RecordingSearchServiceAPI.NOTIFIED;
import static com.adventnet.zoho.agent.TestSupport.all;
import static com.adventnet.zoho.agent.TestSupport.pkIds;
import static com.adventnet.zoho.agent.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.zoho.search.util.RedisLock;
import com.adventnet.zoho.search.util.SearchGridUtil;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IndexAgentTest {

    @Test
    @Order(1)
    void recordedChangesReachTheIndexWithNoSearchServiceAPI() throws Exception {
        String store = "idx_job";
        OPIndexAgentAPI.indexForFullChange(store, "101", "1", new JSONObject("{\"title\":\"Core router down\",\"severity\":\"Critical\",\"count\":3}"));
        waitFor(() -> pkIds(store, "router").equals(List.of("101")));
        // With no search service API installed, search fails with ClassNotFoundException, yet the
        // change above was indexed, so indexing does not need that class.
        assertThrows(ClassNotFoundException.class, () -> OPSearchAgentAPI.search(store, new OPSearchInputQueryObject("router")));

        // A second full change for id 101 replaces the whole document: "restored" is added and
        // "router" stays in the title, but "down" and severity are gone, so the OR query finds
        // nothing.
        OPIndexAgentAPI.indexForFullChange(store, "101", "1", new JSONObject("{\"title\":\"Core router restored\"}"));
        waitFor(() -> pkIds(store, "restored").equals(List.of("101")));
        assertEquals(List.of("101"), pkIds(store, "router"));
        assertEquals(List.of(), pkIds(store, "down OR severity:critical"));

        // Delete-and-add swaps in the new document; waiting for "router" to vanish shows that the
        // old terms went with it.
        OPIndexAgentAPI.indexForDeleteAndAddChange(store, "101", "1", new JSONObject("{\"title\":\"Edge switch\"}"));
        waitFor(() -> pkIds(store, "switch").equals(List.of("101")) && pkIds(store, "router").isEmpty());
        OPIndexAgentAPI.indexForDeleteChange(store, "101", "1");
        waitFor(() -> all(store).isEmpty());

        JSONArray bulk = new JSONArray();
        for (String id : new String[]{"7", "8"}) {
            // Each bulk element names its own store under ZSOID, so one call feeds both idx_job
            // and idx_other.
            bulk.put(new JSONObject().put("ZSOID", store).put("ENTITY_ID", id).put("MODULE_ID", "1")
                    .put("CHANGE_TYPE", "FULL_CHANGE").put("CHANGE_DATA", new JSONObject().put("title", "bulk " + id)));
        }
        bulk.put(new JSONObject().put("ZSOID", "idx_other").put("ENTITY_ID", "9").put("MODULE_ID", "1")
                .put("CHANGE_TYPE", "FULL_CHANGE").put("CHANGE_DATA", new JSONObject().put("title", "bulk 9")));
        OPIndexAgentAPI.notifyBulkChange(bulk);
        waitFor(() -> all(store).equals(Set.of("7", "8")) && all("idx_other").equals(Set.of("9")));
    }

    @Test
    @Order(2)
    void partialChangeMergesOrRequestsTheFullChange() throws Exception {
        OPAgentUtil.initSearchServiceAPI(TestSupport.RecordingSearchServiceAPI.class);
        String store = "idx_partial";
        OPIndexAgentAPI.indexForFullChange(store, "1", "1", new JSONObject("{\"title\":\"Printer jam\",\"severity\":\"Major\"}"));
        // A partial change on an indexed id merges into it: the title is kept and severity becomes
        // Critical, so a query requiring both finds 1.
        OPIndexAgentAPI.indexForPartialChange(store, "1", "1", new JSONObject("{\"severity\":\"Critical\"}"));
        // Id 2 is not indexed, so its partial change is not applied; instead the agent requests a
        // full change for store/2/5 from the host, and the index keeps only {1}.
        OPIndexAgentAPI.indexForPartialChange(store, "2", "5", new JSONObject("{\"severity\":\"Low\"}"));
        waitFor(() -> !FULL_CHANGE_REQUESTS.isEmpty() && pkIds(store, "+severity:critical +title:printer").equals(List.of("1")));
        JSONObject request = FULL_CHANGE_REQUESTS.get(0).getJSONObject(0);
        assertEquals(store + "/2/5", request.getString("ZSOID") + "/" + request.getString("ENTITY_ID") + "/" + request.getString("MODULE_ID"));
        assertEquals(Set.of("1"), all(store));
    }

    @Test
    @Order(3)
    void criteriaDeleteRemovesOnlyTheModulesMatchingDocuments() throws Exception {
        String store = "idx_criteria";
        OPIndexAgentAPI.indexForFullChange(store, "1", "1", new JSONObject("{\"severity\":\"Critical\",\"site\":\"Pune\"}"));
        OPIndexAgentAPI.indexForFullChange(store, "2", "1", new JSONObject("{\"severity\":\"Minor\",\"site\":\"Pune\"}"));
        OPIndexAgentAPI.indexForFullChange(store, "3", "2", new JSONObject("{\"severity\":\"Critical\",\"site\":\"Pune\"}"));
        OPIndexAgentAPI.indexForFullChange(store, "4", "1", new JSONObject("{\"severity\":\"Critical\",\"site\":\"Chennai\"}"));
        waitFor(() -> all(store).size() == 4);
        OPIndexAgentAPI.indexForDeleteByCriteriaChange(store, "1", new JSONObject("{\"severity\":[\"Critical\",\"Major\"],\"site\":[\"Pune\"]}"));
        waitFor(() -> all(store).equals(Set.of("2", "3", "4")));
    }

    @Test
    @Order(4)
    void notifyIdsReportIndexedAndFailedChanges() throws Exception {
        OPAgentUtil.initSearchServiceAPI(TestSupport.RecordingSearchServiceAPI.class);
        String store = "idx_notify";
        // The last argument is a notify id: 11, 13 and 14 report 1, 12 (a partial change to a
        // missing document) reports -1, and the size check of 4 shows that id 0 sent nothing; a
        // criteria delete matching no document still reports 1.
        OPIndexAgentAPI.indexForFullChange(store, "1", "1", new JSONObject("{\"title\":\"one\"}"), 11);
        OPIndexAgentAPI.indexForFullChange(store, "2", "1", new JSONObject("{\"title\":\"two\"}"), 0);
        OPIndexAgentAPI.indexForPartialChange(store, "3", "1", new JSONObject("{\"title\":\"missing\"}"), 12);
        OPIndexAgentAPI.indexForDeleteChange(store, "2", "1", 13);
        OPIndexAgentAPI.indexForDeleteByCriteriaChange(store, "1", new JSONObject("{\"title\":[\"none\"]}"), 14);
        waitFor(() -> NOTIFIED.containsAll(List.of("11:1", "12:-1", "13:1", "14:1")));
        assertEquals(Set.of("1"), all(store));
        assertEquals(4, NOTIFIED.size());
    }

    @Test
    @Order(5)
    void pendingWorkWaitsForTheFlagAndTheStoreLock() throws Exception {
        String store = "idx_locked";
        // Holding the store's key in the lock table keeps the change pending: after 1.5 seconds
        // nothing is indexed.
        assertTrue(RedisLock.insertLock("indexoperation_lock_table", store, "held by the test"));
        try {
            OPIndexAgentAPI.indexForFullChange(store, "1", "1", new JSONObject("{\"title\":\"waiting\"}"));
            Thread.sleep(1500);
            assertEquals(Set.of(), all(store));
            SearchGridUtil.updateSGConfValue("ziasearch-process-changes", "false");
            // A turn that read the flag before it changed ends on the lock it cannot take.
            Thread.sleep(500);
        } finally {
            RedisLock.removeLock("indexoperation_lock_table", new String[]{store});
        }
        // With the lock gone but the flag still "false", the change stays pending; setting the
        // flag to "true" lets it through.
        Thread.sleep(1500);
        assertEquals(Set.of(), all(store));
        SearchGridUtil.updateSGConfValue("ziasearch-process-changes", "true");
        waitFor(() -> all(store).equals(Set.of("1")));
    }
}
