/*
 * Applies the rows of the change table to each store's Lucene index on one background daemon
 * thread. On its first turn only, run asks the agent for every document if the LuceneIndex folder
 * is empty. Then, for each store with waiting rows, it takes the store's lock, applies up to 1000
 * changes in order through one IndexWriter, commits, deletes those rows and the re-index batch
 * files it used, and releases the lock. A failing change is logged and its row is deleted like the
 * others. Notify ids are then reported as indexed or failed.
 */
package com.adventnet.zoho.search.util;

import com.adventnet.zoho.agent.OPAgentUtil;
import com.adventnet.zoho.agent.SearchServiceAPI;
import com.adventnet.zoho.search.fs.op.LocalFSUtil;
import com.adventnet.zoho.search.lucene.ZSQueryUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The change processor: once per JVM, in the background, it applies the recorded changes of each
 * store to the store's index, in order, under the store's lock, and reports their notify ids.
 */
public class ChangeProcessor implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ChangeProcessor.class.getName());
    /**
     * Lock table passed to RedisLock; processStore uses the store name as the lock key.
     */
    public static final String LOCK_TABLE = "indexoperation_lock_table";
    /**
     * Holds each document's module id, so module-scoped deletes can match on it.
     */
    public static final String MODULE_FIELD = "module_id";
    /**
     * Stored field holding the document's full JSON, which a partial change reads back and merges
     * into.
     */
    public static final String DATA_FIELD = "zs_data";
    /**
     * Indexed, not stored: the id of the change that last wrote the document, which the end of a
     * re-index compares against the re-index's start id.
     */
    private static final String SEQUENCE_FIELD = "zs_change_seq";
    /**
     * With the module id appended, names the commit-data entry that holds the change id at which
     * that module's re-index started.
     */
    private static final String REINDEX_START_KEY = "reindex_start_";
    /**
     * The status that notifyIndexStatus reports for a change that is in the index, and for one
     * that could not be applied.
     */
    public static final int STATUS_INDEXED = 1;
    /**
     * Status codes reported through notifyIndexStatus.
     */
    public static final int STATUS_FAILED = -1;
    /**
     * Null until start runs; start's class lock guards it.
     */
    private static ScheduledExecutorService executor;
    /**
     * Held per instance, and start creates exactly one instance, so the empty-index check runs
     * once per JVM.
     */
    private boolean firstTurn = true;

    /**
     * Starts the processor once per JVM; later calls do nothing.
     */
    public static synchronized void start() {
        if (executor == null) {
            // A daemon thread, so the processor alone does not keep the JVM alive.
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "search-change-processor");
                thread.setDaemon(true);
                return thread;
            });
            // Delay in milliseconds between the end of one run and the start of the next, 300 by
            // default; with a fixed delay, runs never overlap, and the first starts at once.
            long interval = Long.parseLong(SearchGridUtil.getConfValue("change-process-interval", "300"));
            executor.scheduleWithFixedDelay(new ChangeProcessor(), 0, interval, TimeUnit.MILLISECONDS);
            // A turn under way when the JVM stops finishes first, so that it releases the store lock.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                executor.shutdown();
                try {
                    // Waits at most 30 seconds; a run still going after that is left to the JVM's
                    // exit.
                    executor.awaitTermination(30, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag so that the rest of shutdown can see it.
                    Thread.currentThread().interrupt();
                }
            }));
        }
    }

    public static Analyzer getAnalyzer() {
        // The writer uses the same analyser for indexing that parse uses for criteria, so query
        // terms match the indexed terms.
        return ZSQueryUtil.getZSAnalyzer(false, false);
    }

    /**
     * Parses query text over the indexed fields, all_fields by default, as the index analysed them.
     */
    public static Query parse(String queryText) throws Exception {
        return ZSQueryUtil.getQueryParser(getAnalyzer()).parse(queryText);
    }

    public void run() {
        try {
            // Checked before the process-changes flag, so the empty-index check runs even when
            // change processing is switched off.
            if (firstTurn) {
                firstTurn = false;
                sendAllDocDetailsIfNoIndex();
            }
            // Only the exact string false stops processing; any other value, or none, lets it run,
            // and while it is stopped the rows stay in the table.
            if ("false".equals(SearchGridUtil.getConfValue("ziasearch-process-changes", "true"))) {
                return;
            }
            for (String[] serviceAndStore : ChangeCollectorUtil.getPendingStores()) {
                processStore(serviceAndStore[0], serviceAndStore[1]);
            }
        } catch (Throwable ex) {
            // Throwable is caught so that nothing escapes run, because an exception leaving run
            // would stop scheduleWithFixedDelay from running it again.
            LOGGER.log(Level.SEVERE, "Exception while processing the recorded changes", ex);
        }
    }

    private void sendAllDocDetailsIfNoIndex() throws Exception {
        // list returns null when the folder is missing, so a missing folder counts as an empty
        // index.
        String[] stores = new File(ServerUtil.getServerHomeURL(), "LuceneIndex").list();
        if (stores == null || stores.length == 0) {
            SearchServiceAPI api = getSearchServiceAPI();
            if (api != null) {
                api.sendAllDocDetails(AppResourcesProperties.getProperty("SERVICENAME", "ziasearch"));
            }
        }
    }

    private static SearchServiceAPI getSearchServiceAPI() {
        try {
            return OPAgentUtil.getSearchServiceAPI();
        } catch (ClassNotFoundException ex) {
            // Without the agent classes, the processor still applies changes but reports no status
            // and requests no documents.
            return null;
        }
    }

    private void processStore(String serviceName, String storeName) throws Exception {
        // The lock value holds the time and the local address of the one taking the lock.
        String lockValue = System.currentTimeMillis() + "_" + -1 + "_" + SearchGridUtil.localIP;
        // When the lock is not obtained, the store is skipped this turn and its rows wait for the
        // next one.
        if (!RedisLock.insertLock(LOCK_TABLE, storeName, lockValue)) {
            return;
        }
        // changeIds holds every row read, applied or failed; indexed and failed hold only the
        // notify ids to report.
        List<Long> changeIds = new ArrayList<>();
        List<Long> indexed = new ArrayList<>();
        List<Long> failed = new ArrayList<>();
        List<File> appliedBatches = new ArrayList<>();
        try {
            File blockPath = LocalFSUtil.getBlockPath(storeName);
            // Creates the store's index directory on the store's first change.
            blockPath.mkdirs();
            try (FSDirectory directory = FSDirectory.open(blockPath.toPath());
                    IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(getAnalyzer()))) {
                // Each row's id is recorded before it is applied, so the row is deleted whether it
                // succeeds or fails.
                for (Map<String, Object> change : ChangeCollectorUtil.getPendingChanges(serviceName, storeName, 1000)) {
                    changeIds.add((Long) change.get("CHANGE_ID"));
                    Object notifyId = change.get("NOTIFY_ID");
                    try {
                        apply(writer, serviceName, storeName, change, appliedBatches);
                        if (notifyId != null) {
                            indexed.add(((Number) notifyId).longValue());
                        }
                    } catch (Exception ex) {
                        // A failed change does not stop the loop; later changes of the store are
                        // still applied in order.
                        LOGGER.log(Level.SEVERE, "Unable to apply change " + change.get("CHANGE_ID") + " of store " + storeName, ex);
                        if (notifyId != null) {
                            failed.add(((Number) notifyId).longValue());
                        }
                    }
                }
                // One commit covers all changes of the turn, including any commit data that
                // re-index changes set.
                writer.commit();
            }
            // Rows are deleted only after the commit and the writer's close succeed; if either
            // throws, the rows remain and are applied again on the next turn.
            ChangeCollectorUtil.deleteChanges(changeIds);
            // Batch files are removed only after the committed index holds their documents.
            appliedBatches.forEach(File::delete);
        } finally {
            // The lock is released even when the index work throws, so later turns can still
            // process the store.
            RedisLock.removeLock(LOCK_TABLE, new String[]{storeName});
        }
        // Status is reported after the lock is released, and only when an agent is present and
        // there are ids to report.
        SearchServiceAPI api = getSearchServiceAPI();
        if (api != null && !indexed.isEmpty()) {
            api.notifyIndexStatus(serviceName, indexed, STATUS_INDEXED);
        }
        if (api != null && !failed.isEmpty()) {
            api.notifyIndexStatus(serviceName, failed, STATUS_FAILED);
        }
    }

    private void apply(IndexWriter writer, String serviceName, String storeName, Map<String, Object> change, List<File> appliedBatches) throws Exception {
        // These casts match the types in the map that getPendingChanges builds.
        long changeId = (Long) change.get("CHANGE_ID");
        String entityId = (String) change.get("ENTITY_ID");
        String moduleId = (String) change.get("MODULE_ID");
        JSONObject changeData = (JSONObject) change.get("CHANGE_DATA");
        String uniqueKey = IndexConfigManager.getIndexHelperConfig(serviceName, "unique-key-in-index");
        // Module id and entity id joined by '_' form the document key: module 7 and entity 1001
        // give 7_1001 in the unique-key field.
        Term keyTerm = new Term(uniqueKey, moduleId + "_" + entityId);
        // valueOf throws on a name outside the enum, and that exception makes processStore count
        // the change as failed.
        switch (SearchDFSConstants.CHANGE_TYPE.valueOf((String) change.get("CHANGE_TYPE"))) {
            case FULL_CHANGE:
            case DELETE_AND_ADD_CHANGE:
                // updateDocument replaces any document with the key, or adds one if none exists.
                writer.updateDocument(keyTerm, getDocument(serviceName, moduleId, entityId, changeData, changeId));
                break;
            case PARTIAL_CHANGE:
                // A partial change merges its fields into the stored JSON, so it needs the
                // document to exist already.
                JSONObject indexedData = getIndexedData(writer, keyTerm);
                if (indexedData == null) {
                    requestForFullChange(serviceName, storeName, entityId, moduleId);
                    // Throwing after the request marks this change as failed; the requested full
                    // change comes back later as its own row.
                    throw new Exception("Document " + keyTerm.text() + " is not in the index; its full change is requested");
                }
                for (String key : changeData.keySet()) {
                    // Keys in the change overwrite the stored values, and stored keys the change
                    // does not name keep their values.
                    indexedData.put(key, changeData.get(key));
                }
                writer.updateDocument(keyTerm, getDocument(serviceName, moduleId, entityId, indexedData, changeId));
                break;
            case DELETE_CHANGE:
                writer.deleteDocuments(keyTerm);
                break;
            case DELETE_CRITERIA_CHANGE:
                // With module -1, the criteria apply across all modules of the store.
                writer.deleteDocuments(getCriteriaQuery(moduleId, changeData));
                break;
            case REINDEX_START_CHANGE:
            case MODULE_REINDEX_START_CHANGE:
                Map<String, String> commitData = getCommitData(writer);
                // Puts the start change id into the writer's commit data, so the commit keeps it
                // across turns and restarts until the matching end removes it.
                commitData.put(REINDEX_START_KEY + moduleId, "" + changeId);
                // setLiveCommitData replaces the whole map, which is why getCommitData copies the
                // existing entries first.
                writer.setLiveCommitData(commitData.entrySet());
                break;
            case REINDEX_END_CHANGE:
            case MODULE_REINDEX_END_CHANGE:
                endReindex(writer, serviceName, storeName, moduleId, changeId, appliedBatches);
                break;
            default:
                // Any other change type fails the change.
                throw new Exception("Change type " + change.get("CHANGE_TYPE") + " is not recorded in the change table");
        }
    }

    /**
     * Indexes every batch of the store (or of the module) that the re-index sent, then removes the
     * documents that no change has touched since the re-index started.
     */
    private void endReindex(IndexWriter writer, String serviceName, String storeName, String moduleId, long changeId, List<File> appliedBatches) throws Exception {
        // Module -1 marks a re-index of the whole store: only REINDEX_CHANGE batches count, and
        // each element names its own module; otherwise only MODULE_REINDEX_CHANGE batches of this
        // module count.
        boolean storeReindex = "-1".equals(moduleId);
        String uniqueKey = IndexConfigManager.getIndexHelperConfig(serviceName, "unique-key-in-index");
        String uniqueLuceneId = IndexConfigManager.getIndexHelperConfig(serviceName, SearchGridConstants.uniqueLuceneId);
        String batchType = "" + (storeReindex ? SearchDFSConstants.CHANGE_TYPE.REINDEX_CHANGE : SearchDFSConstants.CHANGE_TYPE.MODULE_REINDEX_CHANGE);
        for (File file : DFSUtil.getBatchFiles(serviceName, storeName)) {
            JSONObject batch = DFSUtil.readBatch(file);
            // Batches of another kind or module stay on disk for their own end change.
            if (!batchType.equals(batch.getString("CHANGE_TYPE")) || !moduleId.equals(batch.getString("MODULE_ID"))) {
                continue;
            }
            JSONArray changes = batch.getJSONArray("CHANGES");
            for (int i = 0; i < changes.length(); i++) {
                JSONObject element = changes.getJSONObject(i);
                String elementModule = storeReindex ? element.getString("MODULE_ID") : moduleId;
                String entityId = element.getString(uniqueLuceneId);
                // Each batch document takes this end change's id as its sequence, which is above
                // the start id, so the stale-document delete below keeps it.
                writer.updateDocument(new Term(uniqueKey, elementModule + "_" + entityId),
                        getDocument(serviceName, elementModule, entityId, element.getJSONObject("CHANGE_DATA"), changeId));
            }
            appliedBatches.add(file);
        }
        Map<String, String> commitData = getCommitData(writer);
        // remove both reads the start id and drops the entry, so the commit data written below no
        // longer shows a re-index in progress.
        String startChangeId = commitData.remove(REINDEX_START_KEY + moduleId);
        // With no recorded start, nothing is deleted, but the batch documents are still indexed.
        if (startChangeId != null) {
            BooleanQuery.Builder staleDocuments = new BooleanQuery.Builder();
            // The range ends at start id minus one: with start change 500, documents last written
            // by change 499 or earlier are deleted, while those written by change 500 or later,
            // during the re-index, stay.
            staleDocuments.add(LongPoint.newRangeQuery(SEQUENCE_FIELD, Long.MIN_VALUE, Long.parseLong(startChangeId) - 1), BooleanClause.Occur.MUST);
            if (!storeReindex) {
                staleDocuments.add(new TermQuery(new Term(MODULE_FIELD, moduleId)), BooleanClause.Occur.MUST);
            }
            writer.deleteDocuments(staleDocuments.build());
            writer.setLiveCommitData(commitData.entrySet());
        }
    }

    private static Map<String, String> getCommitData(IndexWriter writer) {
        Map<String, String> commitData = new HashMap<>();
        // The live commit data may be null, which gives an empty map here.
        if (writer.getLiveCommitData() != null) {
            writer.getLiveCommitData().forEach(entry -> commitData.put(entry.getKey(), entry.getValue()));
        }
        return commitData;
    }

    /**
     * The module's documents that hold, for each field of the criteria, one of its values.
     */
    private static Query getCriteriaQuery(String moduleId, JSONObject criteria) throws Exception {
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        // With -1 there is no module condition, so the criteria cover the whole store.
        if (!"-1".equals(moduleId)) {
            query.add(new TermQuery(new Term(MODULE_FIELD, moduleId)), BooleanClause.Occur.MUST);
        }
        for (String field : criteria.keySet()) {
            JSONArray values = criteria.optJSONArray(field);
            if (values == null) {
                // A value that is not an array becomes a one-element array of its text, so status
                // "open" becomes ["open"].
                values = new JSONArray().put(criteria.get(field).toString());
            }
            // The values of one field are ORed and the fields are combined with MUST:
            // {status:[open,new], owner:5} deletes the documents whose status is open or new and
            // whose owner is 5.
            query.add(parse(QueryUtil.formCriteriaQuery(field, values, QueryParser.Operator.OR)), BooleanClause.Occur.MUST);
        }
        return query.build();
    }

    private static JSONObject getIndexedData(IndexWriter writer, Term keyTerm) throws Exception {
        // A reader opened from the writer sees this turn's uncommitted updates, so a partial
        // change that follows an add in the same batch finds the added document.
        try (DirectoryReader reader = DirectoryReader.open(writer)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            TopDocs topDocs = searcher.search(new TermQuery(keyTerm), 1);
            // null tells apply that the document is not in the index.
            if (topDocs.scoreDocs.length == 0) {
                return null;
            }
            // Returns the stored JSON of the first hit.
            return new JSONObject(searcher.storedFields().document(topDocs.scoreDocs[0].doc).get(DATA_FIELD));
        }
    }

    /**
     * Failures here are only logged, so apply's own exception still decides the change's status.
     */
    private static void requestForFullChange(String serviceName, String storeName, String entityId, String moduleId) {
        SearchServiceAPI api = getSearchServiceAPI();
        if (api == null) {
            return;
        }
        try {
            JSONObject request = new JSONObject();
            // The request uses the same per-service key names as the change rows.
            request.put(IndexConfigManager.getIndexHelperConfig(serviceName, SearchGridConstants.storeNameKey), storeName);
            request.put(IndexConfigManager.getIndexHelperConfig(serviceName, SearchGridConstants.uniqueLuceneId), entityId);
            request.put("MODULE_ID", moduleId);
            api.requestForFullChanges(new JSONArray().put(request));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Request for the full change of " + entityId + " failed", ex);
        }
    }

    /**
     * The document of a change: its key, module and change sequence, its data as stored JSON,
     * each value analysed under its own name and in all_fields, numbers and short texts as doc
     * values for sorting and facets, and the vector fields as nearest-neighbour vectors.
     */
    private static Document getDocument(String serviceName, String moduleId, String entityId, JSONObject data, long changeId) throws Exception {
        // The setting is a comma list, with spaces around the commas ignored: "emb, title_vec"
        // gives the two names emb and title_vec.
        Set<String> vectorFields = new HashSet<>(Arrays.asList(("" + IndexConfigManager.getIndexHelperConfig(serviceName, "vector-fields")).split("\\s*,\\s*")));
        Document document = new Document();
        document.add(new StringField(IndexConfigManager.getIndexHelperConfig(serviceName, "unique-key-in-index"), moduleId + "_" + entityId, Field.Store.YES));
        document.add(new StringField(MODULE_FIELD, moduleId, Field.Store.YES));
        // Indexed only, not stored; it serves the range delete at the end of a re-index.
        document.add(new LongPoint(SEQUENCE_FIELD, changeId));
        document.add(new StoredField(DATA_FIELD, data.toString()));
        StringBuilder allFields = new StringBuilder();
        for (String key : data.keySet()) {
            Object value = data.get(key);
            // Vector fields are handled before the null check and are kept out of all_fields and
            // the doc values.
            if (vectorFields.contains(key)) {
                document.add(new KnnFloatVectorField(key, getVector(value.toString()), VectorSimilarityFunction.EUCLIDEAN));
                continue;
            }
            // JSON nulls are not indexed; they stay only in the stored JSON.
            if (value == JSONObject.NULL) {
                continue;
            }
            String text = value.toString();
            document.add(new TextField(key, text, Field.Store.NO));
            allFields.append(text).append('\n');
            // Numbers also get a double doc value, strings and booleans a sorted doc value, and
            // nested objects and arrays are indexed only as text.
            if (value instanceof Number) {
                document.add(new DoubleDocValuesField(key, ((Number) value).doubleValue()));
            } else if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                // The sorted doc value keeps at most the first 1000 characters: a 1500-character
                // value keeps characters 0 to 999.
                document.add(new SortedDocValuesField(key, new BytesRef(text.length() > 1000 ? text.substring(0, 1000) : text)));
            }
        }
        // all_fields holds every non-null, non-vector value, one per line, for queries that name
        // no field.
        document.add(new TextField(ZSQueryUtil.DEFAULT_FIELD, allFields.toString(), Field.Store.NO));
        return document;
    }

    /**
     * Reads the string that OPVectorAgentHelper.getVectorDataStr makes: Base64 of big-endian floats.
     */
    private static float[] getVector(String vectorDataStr) throws Exception {
        // Every 4 bytes become one float read big-endian by DataInputStream: 12 bytes give 3
        // floats, and 1 to 3 trailing bytes are ignored.
        byte[] bytes = Base64.getDecoder().decode(vectorDataStr);
        float[] vector = new float[bytes.length / 4];
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            for (int i = 0; i < vector.length; i++) {
                vector[i] = in.readFloat();
            }
        }
        return vector;
    }
}
