/*
 * Registers the host's callback, embedding and reranker classes with the agent, then indexes four
 * titles, each with a vector from embed. It then runs keyword, vector and hybrid searches, backs
 * the store up, deletes one document and restores it. Registration comes first because the search
 * bean asks the agent for the embedding helper while it builds each vector query. Indexing is not
 * visible at once, so the polling loops wait until a match-all search sees the expected count
 * before going on.
 */
import com.adventnet.zoho.agent.EmbeddingModelHelper;
import com.adventnet.zoho.agent.MEOPBackUpAndRestoreAgentAPI;
import com.adventnet.zoho.agent.OPAgentUtil;
import com.adventnet.zoho.agent.OPHybridSearchInputQueryObject;
import com.adventnet.zoho.agent.OPIndexAgentAPI;
import com.adventnet.zoho.agent.OPSearchAgentAPI;
import com.adventnet.zoho.agent.OPSearchInputQueryObject;
import com.adventnet.zoho.agent.OPVectorAgentHelper;
import com.adventnet.zoho.agent.OPVectorAgentUtil;
import com.adventnet.zoho.agent.OPVectorSearchInputQueryObject;
import com.adventnet.zoho.agent.ReRankerModelHelper;
import com.adventnet.zoho.agent.SearchServiceAPI;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Does the host's part: registers its callbacks, records documents, searches them, and backs
 * the index up and restores it. Run it as the README says.
 */
public class SearchHostExample {

    private static final String STORE = "example_store";
    /**
     * The order of these words fixes the vector layout: position 0 counts network, 1 printer and 2
     * disk, so every vector has three dimensions.
     */
    private static final String[] WORDS = {"network", "printer", "disk"};

    /**
     * The host's callbacks: it prints what the library reports and invalidates nothing.
     */
    public static class HostSearchService implements SearchServiceAPI {
        public void notifyIndexStatus(String serviceName, List<Long> rqIds, int status) {
            System.out.println("indexed " + rqIds + " with status " + status);
        }

        public boolean requestForFullChanges(JSONArray changes) {
            System.out.println("full changes requested for " + changes);
            return true;
        }

        public boolean sendAllDocDetails(String serviceName) {
            System.out.println("all documents requested for " + serviceName);
            return true;
        }

        /**
         * An empty list means the bean's validation, when it is enabled, finds no primary key to
         * drop and keeps the whole page.
         */
        public ArrayList<String> getInValidatedResults(JSONArray searchResults, String serviceName, JSONObject inputParams) {
            return new ArrayList<>();
        }
    }

    /**
     * A toy embedding: how often the text says network, printer and disk.
     */
    public static class WordCountEmbedding implements EmbeddingModelHelper {
        /**
         * Returns one row per query, in the same order; the search bean builds its vector query
         * from row 0 only.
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
     * A toy reranker: the more words a candidate's title shares with the query, the higher.
     */
    public static class SharedWordReRanker implements ReRankerModelHelper {
        /**
         * The scores must line up with docs by index, because the bean writes scores[i] onto
         * candidate i.
         */
        public double[] reRank(String query, ArrayList docs) {
            double[] scores = new double[docs.size()];
            for (int i = 0; i < docs.size(); i++) {
                // The title is present only because the hybrid input asks to fetch it; string
                // concatenation turns a missing value into text instead of throwing.
                String title = "" + ((com.adventnet.zoho.search.results.ResultObject) docs.get(i)).getValue("title");
                for (String word : query.toLowerCase().split("\\W+")) {
                    scores[i] += title.toLowerCase().contains(word) ? 1 : 0;
                }
            }
            return scores;
        }
    }

    /**
     * Lower-cases the text, splits it on non-word characters and counts exact matches. For
     * example, "Network printer offline" gives [1, 1, 0], and "Disk full on the file server" gives
     * [0, 0, 1].
     */
    static float[] embed(String text) {
        float[] vector = new float[WORDS.length];
        for (String word : text.toLowerCase().split("\\W+")) {
            for (int i = 0; i < WORDS.length; i++) {
                vector[i] += WORDS[i].equals(word) ? 1 : 0;
            }
        }
        return vector;
    }

    public static void main(String[] args) throws Exception {
        OPAgentUtil.initSearchServiceAPI(HostSearchService.class);
        OPVectorAgentUtil.initEmbeddingModelHelper(WordCountEmbedding.class);
        OPVectorAgentUtil.initReRankerModelHelper(SharedWordReRanker.class);

        String[] titles = {"Core network router down", "Printer out of paper", "Disk full on the file server", "Network printer offline"};
        for (int i = 0; i < titles.length; i++) {
            // The vector is stored in the document as a string, under the field that the vector
            // and hybrid searches name as "embedding".
            JSONObject document = new JSONObject().put("title", titles[i]).put("embedding", OPVectorAgentHelper.getVectorDataStr(embed(titles[i])));
            // Keys run from "1" to "4" in title order, so the later delete of "1" removes "Core
            // network router down".
            OPIndexAgentAPI.indexForFullChange(STORE, "" + (i + 1), "1", document, 100 + i);
        }
        // Allows 30 seconds for the four documents to become searchable. "*:*" is the
        // classic-syntax query that matches every document.
        long end = System.currentTimeMillis() + 30000;
        while (OPSearchAgentAPI.search(STORE, new OPSearchInputQueryObject("*:*")).getNoOfResults() < titles.length) {
            if (System.currentTimeMillis() > end) {
                throw new Exception("the documents did not reach the index; is Redis running?");
            }
            Thread.sleep(200);
        }

        System.out.println("keyword 'printer': " + OPSearchAgentAPI.search(STORE, new OPSearchInputQueryObject("printer")).getPkIds());
        // "network" embeds to [1, 0, 0], so titles 1 and 4 are the nearest to the query.
        System.out.println("vector 'network': " + OPSearchAgentAPI.vectorSearch(STORE, new OPVectorSearchInputQueryObject("embedding", "network")).getPkIds());
        OPHybridSearchInputQueryObject hybridInput = new OPHybridSearchInputQueryObject("printer", "embedding", "network");
        // Without this field the reranker would read no title, and every candidate would score
        // zero.
        hybridInput.setFieldToFetch(new ArrayList<>(List.of("title")));
        System.out.println("hybrid 'printer' + 'network': " + OPSearchAgentAPI.hybridSearch(STORE, hybridInput).getPkIds());

        File backupFolder = Files.createTempDirectory("search-backup").toFile();
        System.out.println("backup: " + MEOPBackUpAndRestoreAgentAPI.backup(STORE, backupFolder.getPath(), "example-password"));
        OPIndexAgentAPI.indexForDeleteChange(STORE, "1", "1");
        // Unlike the first wait, this loop has no deadline: it polls until the match-all count
        // drops below four.
        while (OPSearchAgentAPI.search(STORE, new OPSearchInputQueryObject("*:*")).getNoOfResults() == titles.length) {
            Thread.sleep(200);
        }
        System.out.println("after deleting 1: " + OPSearchAgentAPI.search(STORE, new OPSearchInputQueryObject("*:*")).getPkIds());
        // The restore uses the same folder and password that were given to the backup.
        System.out.println("restore: " + MEOPBackUpAndRestoreAgentAPI.restore(STORE, backupFolder.getPath(), "example-password"));
        System.out.println("after restore: " + OPSearchAgentAPI.search(STORE, new OPSearchInputQueryObject("*:*")).getPkIds());
    }
}
