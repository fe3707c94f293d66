/*
 * Tests store-wide and module reindexing on top of three seeded documents: 1 and 2 in module 1, 3
 * in module 2. During a store reindex, the elements sent stay out of search until the end call,
 * while live changes show at once; after the end, documents that were neither sent nor changed
 * since the start are gone. A module reindex does the same for one module and leaves the others
 * untouched.
 */
package com.adventnet.zoho.agent;

import static com.adventnet.zoho.agent.TestSupport.all;
import static com.adventnet.zoho.agent.TestSupport.pkIds;
import static com.adventnet.zoho.agent.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReindexTest {

    private static JSONObject element(String entityId, String moduleId, String title) {
        // putOpt skips a null module id, so module-reindex elements carry no MODULE_ID and take
        // the module from the call.
        return new JSONObject().put("ENTITY_ID", entityId).putOpt("MODULE_ID", moduleId).put("CHANGE_DATA", new JSONObject().put("title", title));
    }

    private static void indexThree(String store) throws Exception {
        OPIndexAgentAPI.indexForFullChange(store, "1", "1", new JSONObject().put("title", "old one"));
        OPIndexAgentAPI.indexForFullChange(store, "2", "1", new JSONObject().put("title", "old two"));
        OPIndexAgentAPI.indexForFullChange(store, "3", "2", new JSONObject().put("title", "old three"));
        waitFor(() -> all(store).size() == 3);
    }

    @Test
    void storeReindexKeepsWhatWasSentAndChangedSinceItsStart() throws Exception {
        OPAgentUtil.initSearchServiceAPI(TestSupport.RecordingSearchServiceAPI.class);
        String store = "reindex_store";
        indexThree(store);
        OPIndexAgentAPI.notifyReindexStartChange(store, 21);
        OPIndexAgentAPI.notifyReindexChange(store, new JSONArray().put(element("1", "1", "fresh one")).put(element("4", "2", "fresh four")));
        JSONArray tooMany = new JSONArray();
        // 501 elements in one call are rejected with "Change Data limit exceeded", and none of
        // them reach the index.
        for (int i = 0; i < 501; i++) {
            tooMany.put(element("" + (1000 + i), "1", "too many"));
        }
        assertEquals("Change Data limit exceeded", assertThrows(Exception.class, () -> OPIndexAgentAPI.notifyReindexChange(store, tooMany)).getMessage());
        OPIndexAgentAPI.indexForFullChange(store, "5", "1", new JSONObject().put("title", "live five"));
        // "21:1" is the notify result of the reindex start; document 5, changed during the
        // reindex, is searchable right away.
        waitFor(() -> TestSupport.RecordingSearchServiceAPI.NOTIFIED.contains("21:1") && pkIds(store, "live").equals(List.of("5")));
        assertEquals(Set.of("1", "2", "3", "5"), all(store));
        // The elements sent are still held back, so "fresh" finds nothing before the end call.
        assertEquals(List.of(), pkIds(store, "fresh"));

        OPIndexAgentAPI.notifyReindexEndChange(store, 2);
        // After the end: 2 and 3 were neither sent nor changed, so they drop out; 1 and 4 hold the
        // reindexed data, and 5 stays from the live change.
        waitFor(() -> all(store).equals(Set.of("1", "4", "5")));
        assertEquals(Set.of("1", "4"), new TreeSet<>(pkIds(store, "fresh")));
    }

    @Test
    void moduleReindexLeavesTheOtherModulesAlone() throws Exception {
        String store = "reindex_module";
        indexThree(store);
        OPIndexAgentAPI.notifyModuleReindexStartChange(store, "1");
        OPIndexAgentAPI.notifyModuleReindexChange(store, "1", new JSONArray().put(element("2", null, "again two")).put(element("6", null, "new six")));
        OPIndexAgentAPI.notifyModuleReindexEndChange(store, "1", 2);
        // Module 1 held 1 and 2; only 2 and 6 were sent, so 1 goes while 3 of module 2 stays, and
        // "again" shows that 2 now has the reindexed title.
        waitFor(() -> all(store).equals(Set.of("2", "3", "6")));
        assertEquals(List.of("2"), pkIds(store, "again"));
    }
}
