/*
 * Helpers the tests call. waitFor polls a condition every 100 ms for up to 20 seconds and fails
 * the test if it never holds. pkIds and all run a query through OPSearchAgentAPI.search with at
 * most 100 results. RecordingSearchServiceAPI stores what it receives in static lists that the
 * tests read afterwards. Nothing in these tests clears those lists, so their contents build up
 * across tests run in the same JVM.
 */
package com.adventnet.zoho.agent;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the tests share: waiting for the background change processor, and a SearchServiceAPI
 * that records what the library hands to the host.
 */
public class TestSupport {

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is fixed once, so a condition that keeps failing is tried about 200 times
        // before the loop ends.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        // This is reached only after the deadline passes without a true result, and it throws, so
        // a test never continues past a condition that was not met.
        fail("condition not met in time");
    }

    public static List<String> pkIds(String store, String query) throws Exception {
        OPSearchInputQueryObject input = new OPSearchInputQueryObject(query);
        // This is capped at 100, so a store with more matches shows only the first 100 keys.
        input.setNoOfResults(100);
        input.setValidationDisabled(true);
        return OPSearchAgentAPI.search(store, input).getPkIds();
    }

    public static Set<String> all(String store) throws Exception {
        // The TreeSet sorts the keys and drops duplicates, so callers can compare stores without
        // caring about rank order.
        return new TreeSet<>(pkIds(store, "*:*"));
    }

    public static class RecordingSearchServiceAPI implements SearchServiceAPI {
        /**
         * These are copy-on-write lists, so entries added on another thread can be read by the
         * test thread without locking.
         */
        public static final List<String> NOTIFIED = new CopyOnWriteArrayList<>();
        public static final List<JSONArray> FULL_CHANGE_REQUESTS = new CopyOnWriteArrayList<>();
        public static final List<JSONObject> VALIDATION_PARAMS = new CopyOnWriteArrayList<>();
        public static final List<String> INVALID_PK_IDS = new CopyOnWriteArrayList<>();

        public void notifyIndexStatus(String serviceName, List<Long> rqIds, int status) {
            for (Long rqId : rqIds) {
                // Each request id becomes its own entry, such as "7:2" for id 7 with status 2.
                NOTIFIED.add(rqId + ":" + status);
            }
        }

        public boolean requestForFullChanges(JSONArray changes) {
            FULL_CHANGE_REQUESTS.add(changes);
            return true;
        }

        public boolean sendAllDocDetails(String serviceName) {
            return true;
        }

        public ArrayList<String> getInValidatedResults(JSONArray searchResults, String serviceName, JSONObject inputParams) {
            VALIDATION_PARAMS.add(inputParams);
            // This returns a fresh copy, so a caller that changes the result leaves INVALID_PK_IDS
            // untouched. The result stays empty unless a test fills that list.
            return new ArrayList<>(INVALID_PK_IDS);
        }
    }
}
