/*
 * Indexes five documents and stores embed's word-count vector with each one, then checks vector
 * search and hybrid search against rankings that can be worked out by hand. The tests run in a
 * fixed order because the first one expects vectorSearch to fail before any embedding helper is
 * registered. Helpers registered through OPVectorAgentUtil stay in place after a test ends, and
 * that includes the re-ranker added last.
 */
package com.adventnet.zoho.agent;

import static com.adventnet.zoho.agent.TestSupport.pkIds;
import static com.adventnet.zoho.agent.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.zoho.search.results.ResultObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VectorSearchTest {

    private static final String STORE = "vector_docs";

    /**
     * A three-dimensional embedding: how often the text says network, printer and disk.
     */
    public static class WordCountEmbedding implements EmbeddingModelHelper {
        /**
         * This returns one vector per query, in the same order as the queries.
         */
        public float[][] getEmbedding(ArrayList<String> queries) {
            float[][] vectors = new float[queries.size()][];
            for (int i = 0; i < queries.size(); i++) {
                vectors[i] = embed(queries.get(i));
            }
            return vectors;
        }
    }

    /**
     * Orders the candidates by their primary key, highest first.
     */
    public static class KeyOrderReRanker implements ReRankerModelHelper {
        public double[] reRank(String query, ArrayList docs) {
            double[] scores = new double[docs.size()];
            for (int i = 0; i < docs.size(); i++) {
                String key = ((ResultObject) docs.get(i)).getValue("ld_id");
                // The score is the number after the first underscore of the ld_id value, so a key
                // "doc_5" scores 5.0 and higher keys rank first. A key with no underscore is
                // parsed whole, because indexOf returns -1 and substring(0) keeps the full string.
                scores[i] = Double.parseDouble(key.substring(key.indexOf("_") + 1));
            }
            return scores;
        }
    }

    static float[] embed(String text) {
        float[] vector = new float[3];
        String[] words = {"network", "printer", "disk"};
        // The text is lowercased and split on runs of non-word characters. For example, "Network,
        // printer!" gives [1, 1, 0]. A leading separator produces an empty first token, and that
        // token matches none of the three words.
        for (String word : text.toLowerCase().split("\\W+")) {
            for (int i = 0; i < words.length; i++) {
                vector[i] += words[i].equals(word) ? 1 : 0;
            }
        }
        return vector;
    }

    @BeforeAll
    static void indexDocuments() throws Exception {
        // Each row holds the key, the words to embed and the severity. The vectors are 1:[2,0,0],
        // 2:[1,1,0], 3:[0,1,0], 4:[0,0,1] and 5:[1,1,1].
        String[][] docs = {{"1", "network network", "critical"}, {"2", "network printer", "minor"}, {"3", "printer", "critical"},
            {"4", "disk", "minor"}, {"5", "network printer disk", "critical"}};
        for (String[] doc : docs) {
            // The embedding is built from doc[1] without the added " issue", and "issue" would
            // count for nothing anyway. All five documents get the same third argument, "1".
            OPIndexAgentAPI.indexForFullChange(STORE, doc[0], "1", new JSONObject().put("title", doc[1] + " issue").put("severity", doc[2])
                    .put("embedding", OPVectorAgentHelper.getVectorDataStr(embed(doc[1]))));
        }
        // The searches below assume all five documents can be found, so setup waits until a
        // match-all query returns five keys.
        waitFor(() -> pkIds(STORE, "*:*").size() == 5);
    }

    @Test
    @Order(1)
    void vectorSearchReturnsTheNearestDocumentsFirst() throws Exception {
        // No embedding helper is registered yet at this point, so vectorSearch fails with
        // ClassNotFoundException.
        assertThrows(ClassNotFoundException.class, () -> OPSearchAgentAPI.vectorSearch(STORE, new OPVectorSearchInputQueryObject("embedding", "network")));
        OPVectorAgentUtil.initEmbeddingModelHelper(WordCountEmbedding.class);
        OPVectorSearchInputQueryObject input = new OPVectorSearchInputQueryObject("embedding", "network network");
        input.setNoOfResults(3);
        input.setValidationDisabled(true);
        // The query vector is [2,0,0]. By Euclidean distance, doc 1 is at 0, doc 2 at 1.41, doc 5
        // at 1.73, and docs 3 and 4 at 2.24. By cosine, the order is 1, then 2 at 0.71, then 5 at
        // 0.58. Either measure gives 1, 2, 5 for the top three.
        assertEquals(List.of("1", "2", "5"), OPSearchAgentAPI.vectorSearch(STORE, input).getPkIds());
        input.setFilterQuery("severity:critical");
        // The critical documents are 1, 5 and 3. They keep the order of their distance from
        // [2,0,0].
        assertEquals(List.of("1", "5", "3"), OPSearchAgentAPI.vectorSearch(STORE, input).getPkIds());
        input.setModuleId("2");
        // Every document was indexed with "1" as its third argument, so a search limited to module
        // id 2 returns nothing.
        assertEquals(List.of(), OPSearchAgentAPI.vectorSearch(STORE, input).getPkIds());
    }

    @Test
    @Order(2)
    void hybridSearchFusesBothListsOrLetsTheReRankerOrder() throws Exception {
        OPVectorAgentUtil.initEmbeddingModelHelper(WordCountEmbedding.class);
        OPAgentUtil.initSearchServiceAPI(TestSupport.RecordingSearchServiceAPI.class);
        // The text "disk" matches documents 4 and 5, and the vector [2,0,0] ranks 1, 2, 5.
        // Document 5 is the only one in both lists, so it comes first.
        OPHybridSearchInputQueryObject input = new OPHybridSearchInputQueryObject("disk", "embedding", "network network");
        input.setNoOfResults(3);
        OPSearchResults results = OPSearchAgentAPI.hybridSearch(STORE, input);
        assertEquals("5", results.getPkIds().get(0));
        // Validation is left on here, so the recording service is called once. The count holds
        // only if nothing earlier in the same JVM has added to the shared static list.
        assertEquals(1, TestSupport.RecordingSearchServiceAPI.VALIDATION_PARAMS.size());

        OPVectorAgentUtil.initReRankerModelHelper(KeyOrderReRanker.class);
        // The candidates from both lists are 1, 2, 4 and 5. Ranked by key from highest to lowest,
        // they run 5, 4, 2, 1, and the first three are kept.
        assertEquals(List.of("5", "4", "2"), OPSearchAgentAPI.hybridSearch(STORE, input).getPkIds());
    }
}
