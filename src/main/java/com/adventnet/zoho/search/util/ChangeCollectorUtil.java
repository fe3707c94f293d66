/*
 * Keeps a JDBC table of waiting index changes and gives the change processor its view of that
 * table. The insert methods turn each change into a row, write all rows of one call in one batch
 * and one commit, and then call ChangeProcessor.start. The processor asks getPendingStores which
 * service and store pairs have rows, reads each store's rows in CHANGE_ID order with
 * getPendingChanges, and removes the rows it handled with deleteChanges. Every method opens its
 * own connection through getConnection, and the first of these creates the table.
 */
package com.adventnet.zoho.search.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The change table: each recorded change is a row that the change processor applies to the index
 * in CHANGE_ID order and then removes.
 */
public class ChangeCollectorUtil {

    /**
     * The database assigns CHANGE_ID on insert, so ordering by it gives the order in which the
     * changes were recorded; CHANGE_DATA holds JSON text, and NOTIFY_ID may be null.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS SEARCH_CHANGES (CHANGE_ID BIGINT AUTO_INCREMENT PRIMARY KEY, "
            + "SERVICE_NAME VARCHAR(100) NOT NULL, STORE_NAME VARCHAR(255) NOT NULL, ENTITY_ID VARCHAR(255), MODULE_ID VARCHAR(100), "
            + "CHANGE_TYPE VARCHAR(50) NOT NULL, CHANGE_DATA CLOB, NOTIFY_ID BIGINT)";
    /**
     * Set once CREATE TABLE has run on any connection; because the statement uses IF NOT EXISTS,
     * running it again leaves an existing table as it is.
     */
    private static boolean tableCreated = false;

    /**
     * The database URL is the grid setting change-db-url; by default an H2 file under the server
     * home.
     */
    static synchronized Connection getConnection() throws Exception {
        // The method is synchronized, so the first-use table creation does not race;
        // DB_CLOSE_DELAY=-1 keeps the in-process H2 database open after its last connection
        // closes, so each short-lived connection here does not reopen it.
        String url = SearchGridUtil.getConfValue("change-db-url", "jdbc:h2:" + new File(ServerUtil.getServerHomeURL(), "db" + File.separator + "searchchanges").getAbsolutePath() + ";DB_CLOSE_DELAY=-1");
        // User and password come from the grid settings and default to sa with an empty password.
        Connection connection = DriverManager.getConnection(url, SearchGridUtil.getConfValue("change-db-user", "sa"), SearchGridUtil.getConfValue("change-db-password", ""));
        if (!tableCreated) {
            try (Statement statement = connection.createStatement()) {
                statement.execute(CREATE_TABLE);
            }
            tableCreated = true;
        }
        return connection;
    }

    /**
     * valueMap carries the store and the entity id under the keys that the index helper settings
     * name, and MODULE_ID, CHANGE_DATA (a JSONObject or a Map) and NOTIFY_ID.
     */
    public static void insertSingleChangeToDB(String serviceName, HashMap valueMap, String changeType) throws Exception {
        // The map is wrapped in a JSONObject so that a single change takes the bulk path; a nested
        // Map under CHANGE_DATA becomes a JSONObject here, which lets insertChanges read it with
        // optJSONObject, and changeType overrides any CHANGE_TYPE key.
        insertChanges(serviceName, List.of(new JSONObject(valueMap)), changeType);
    }

    /**
     * Each element carries the keys of valueMap, with CHANGE_TYPE as the change type's name.
     */
    public static void insertBulkChangesToDB(String serviceName, JSONArray changes) throws Exception {
        // The array is unpacked into a list so that both insert paths share insertChanges.
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < changes.length(); i++) {
            rows.add(changes.getJSONObject(i));
        }
        // A null change type makes insertChanges read each element's own CHANGE_TYPE, which must
        // then be present.
        insertChanges(serviceName, rows, null);
    }

    private static void insertChanges(String serviceName, List<JSONObject> changes, String changeType) throws Exception {
        // The key names are set per service, so each change's store name and entity id are read
        // under whatever keys the index helper settings give.
        String storeNameKey = IndexConfigManager.getIndexHelperConfig(serviceName, SearchGridConstants.storeNameKey);
        String uniqueLuceneId = IndexConfigManager.getIndexHelperConfig(serviceName, SearchGridConstants.uniqueLuceneId);
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("INSERT INTO SEARCH_CHANGES (SERVICE_NAME, STORE_NAME, ENTITY_ID, MODULE_ID, CHANGE_TYPE, CHANGE_DATA, NOTIFY_ID) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            // With autocommit off, the rows of one call land in one commit; if getString throws on
            // a missing store name or change type key, the loop stops before executeBatch and no
            // row of the call is sent.
            connection.setAutoCommit(false);
            for (JSONObject change : changes) {
                statement.setString(1, serviceName);
                statement.setString(2, change.getString(storeNameKey));
                // A missing entity id is stored as NULL.
                statement.setString(3, change.optString(uniqueLuceneId, null));
                // A missing module becomes "-1", which the processor treats as the whole store in
                // criteria deletes and re-index ends.
                statement.setString(4, change.optString("MODULE_ID", "-1"));
                statement.setString(5, changeType != null ? changeType : change.getString("CHANGE_TYPE"));
                JSONObject changeData = change.optJSONObject("CHANGE_DATA");
                // A change without a JSON object under CHANGE_DATA stores {}, so getPendingChanges
                // can always parse the column back into a JSONObject.
                statement.setString(6, (changeData != null ? changeData : new JSONObject()).toString());
                // setObject with null leaves NOTIFY_ID as NULL, and the processor treats that as a
                // change with no status to report.
                statement.setObject(7, change.has("NOTIFY_ID") ? change.getLong("NOTIFY_ID") : null);
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        }
        // Called after the commit, so the new rows are visible when the processor next looks;
        // start does nothing when the processor is already running.
        ChangeProcessor.start();
    }

    /**
     * The services and stores that have changes waiting, as service name and store name pairs.
     */
    static List<String[]> getPendingStores() throws Exception {
        List<String[]> stores = new ArrayList<>();
        // DISTINCT lists a store with many waiting rows once.
        try (Connection connection = getConnection();
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT DISTINCT SERVICE_NAME, STORE_NAME FROM SEARCH_CHANGES")) {
            while (rs.next()) {
                stores.add(new String[]{rs.getString(1), rs.getString(2)});
            }
        }
        return stores;
    }

    /**
     * The oldest waiting changes of a store, each a map of the table's columns.
     */
    static List<Map<String, Object>> getPendingChanges(String serviceName, String storeName, int limit) throws Exception {
        List<Map<String, Object>> changes = new ArrayList<>();
        // The LIMIT caps one read at the oldest rows; the processor asks for 1000, and the rest
        // wait for its next turn.
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT CHANGE_ID, ENTITY_ID, MODULE_ID, CHANGE_TYPE, CHANGE_DATA, NOTIFY_ID FROM SEARCH_CHANGES WHERE SERVICE_NAME = ? AND STORE_NAME = ? ORDER BY CHANGE_ID LIMIT ?")) {
            statement.setString(1, serviceName);
            statement.setString(2, storeName);
            statement.setInt(3, limit);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> change = new HashMap<>();
                    change.put("CHANGE_ID", rs.getLong("CHANGE_ID"));
                    change.put("ENTITY_ID", rs.getString("ENTITY_ID"));
                    change.put("MODULE_ID", rs.getString("MODULE_ID"));
                    change.put("CHANGE_TYPE", rs.getString("CHANGE_TYPE"));
                    // The column always holds JSON text because insertChanges writes {} when there
                    // is no data.
                    change.put("CHANGE_DATA", new JSONObject(rs.getString("CHANGE_DATA")));
                    // getObject keeps a NULL as null, where getLong would give 0, so the processor
                    // can tell that there is no notify id.
                    change.put("NOTIFY_ID", rs.getObject("NOTIFY_ID"));
                    changes.add(change);
                }
            }
        }
        return changes;
    }

    /**
     * Deletes by id only, so rows inserted after the processor read its batch stay for the next
     * turn.
     */
    static void deleteChanges(List<Long> changeIds) throws Exception {
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("DELETE FROM SEARCH_CHANGES WHERE CHANGE_ID = ?")) {
            for (Long changeId : changeIds) {
                statement.setLong(1, changeId);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }
}
