package com.adventnet.zoho.agent;

import com.adventnet.zoho.search.util.AppResourcesProperties;
import com.adventnet.zoho.search.util.ChangeCollectorUtil;
import com.adventnet.zoho.search.util.DFSUtil;
import com.adventnet.zoho.search.util.IndexConfigManager;
import com.adventnet.zoho.search.util.SearchDFSConstants;
import com.adventnet.zoho.search.util.SearchGridConstants;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPIndexAgentAPI {

    /**
     * Read once when the class loads; defaults to "ziasearch" when the property is not set.
     */
    private static final String SERVICENAME = AppResourcesProperties.getProperty("SERVICENAME", "ziasearch");

    /**
     * Notifies a full change of the document.
     *
     * @param ZSOID store name
     * @param entityId unique id of the document
     * @param moduleId module id
     * @param changeData much like document
     */
    public static void indexForFullChange(String ZSOID, String entityId, String moduleId, JSONObject changeData) throws Exception {
        // -1 means no notify id; index() leaves NOTIFY_ID out for any value of zero or less.
        index(ZSOID, entityId, moduleId, SearchDFSConstants.CHANGE_TYPE.FULL_CHANGE, changeData, -1l);
    }

    /**
     * Use this method when there is a partial update to be done.
     *
     * @param ZSOID store name
     * @param entityId unique id of the document
     * @param moduleId module id
     * @param changeData much like document
     */
    public static void indexForPartialChange(String ZSOID, String entityId, String moduleId, JSONObject changeData) throws Exception {
        index(ZSOID, entityId, moduleId, SearchDFSConstants.CHANGE_TYPE.PARTIAL_CHANGE, changeData, -1l);
    }

    /**
     * method for deleting document.
     *
     * @param ZSOID store name
     * @param entityId unique id of the document
     * @param moduleId module id
     */
    public static void indexForDeleteChange(String ZSOID, String entityId, String moduleId) throws Exception {
        // A delete carries an empty JSON object as its change data.
        index(ZSOID, entityId, moduleId, SearchDFSConstants.CHANGE_TYPE.DELETE_CHANGE, new JSONObject(), -1l);
    }

    /**
     * method to delete the document and add
     *
     * @param ZSOID store name
     * @param entityId unique id of the document
     * @param moduleId module id
     * @param changeData much like document
     */
    public static void indexForDeleteAndAddChange(String ZSOID, String entityId, String moduleId, JSONObject changeData) throws Exception {
        index(ZSOID, entityId, moduleId, SearchDFSConstants.CHANGE_TYPE.DELETE_AND_ADD_CHANGE, changeData, -1l);
    }

    /**
     * Method will be used for pushing change with the notify id
     *
     * @param ZSOID store name
     * @param entityId unique id of the document
     * @param moduleId module id
     * @param changeData much like document
     * @param notifyId id which can be later used to validate if the change is
     * processed
     */
    public static void indexForFullChange(String ZSOID, String entityId, String moduleId, JSONObject changeData, long notifyId) throws Exception {
        index(ZSOID, entityId, moduleId, SearchDFSConstants.CHANGE_TYPE.FULL_CHANGE, changeData, notifyId);
    }

    /**
     * Method will be used for pushing change with the notify id
     *
     * @param ZSOID store name
     * @param entityId unique id of the document
     * @param moduleId module id
     * @param changeData much like document
     * @param notifyId id which can be later used to validate if the change is
     * processed
     */
    public static void indexForPartialChange(String ZSOID, String entityId, String moduleId, JSONObject changeData, long notifyId) throws Exception {
        index(ZSOID, entityId, moduleId, SearchDFSConstants.CHANGE_TYPE.PARTIAL_CHANGE, changeData, notifyId);
    }

    /**
     * Method will be used for pushing change with the notify id
     *
     * @param ZSOID store name
     * @param entityId unique id of the document
     * @param moduleId module id
     * @param notifyId id which can be later used to validate if the change is
     * processed
     */
    public static void indexForDeleteChange(String ZSOID, String entityId, String moduleId, long notifyId) throws Exception {
        index(ZSOID, entityId, moduleId, SearchDFSConstants.CHANGE_TYPE.DELETE_CHANGE, new JSONObject(), notifyId);
    }

    /**
     * Method will be used for pushing change with the notify id
     *
     * @param ZSOID store name
     * @param entityId unique id of the document
     * @param moduleId module id
     * @param changeData much like document
     * @param notifyId id which can be later used to validate if the change is
     * processed
     */
    public static void indexForDeleteAndAddChange(String ZSOID, String entityId, String moduleId, JSONObject changeData, long notifyId) throws Exception {
        index(ZSOID, entityId, moduleId, SearchDFSConstants.CHANGE_TYPE.DELETE_AND_ADD_CHANGE, changeData, notifyId);
    }

    /**
     * @param ZSOID store name
     * @param moduleId module id
     * @param criteriaChange contains the deletion criteria
     */
    public static void indexForDeleteByCriteriaChange(String ZSOID, String moduleId, JSONObject criteriaChange) throws Exception {
        // Entity id "-1" is used because a criteria delete is not tied to a single document; the
        // criteria travel as the change data.
        index(ZSOID, "-1", moduleId, SearchDFSConstants.CHANGE_TYPE.DELETE_CRITERIA_CHANGE, criteriaChange, -1l);
    }

    /**
     * @param ZSOID store name
     * @param moduleId module id
     * @param criteriaChange contains the deletion criteria
     * @param notifyId Id which can be later used to validate if the change is processed
     */
    public static void indexForDeleteByCriteriaChange(String ZSOID, String moduleId, JSONObject criteriaChange, long notifyId) throws Exception {
        index(ZSOID, "-1", moduleId, SearchDFSConstants.CHANGE_TYPE.DELETE_CRITERIA_CHANGE, criteriaChange, notifyId);
    }

    /**
     * Helper for index operations insertions
     */
    private static void index(String ZSOID, String entityId, String moduleId, SearchDFSConstants.CHANGE_TYPE changeType, JSONObject changeData, long notifyId) throws Exception {
        String storeNameKey = IndexConfigManager.getIndexHelperConfig(SERVICENAME, SearchGridConstants.storeNameKey);
        String uniqueLuceneId = IndexConfigManager.getIndexHelperConfig(SERVICENAME, SearchGridConstants.uniqueLuceneId);
        HashMap valueMap = new HashMap();
        valueMap.put(storeNameKey, ZSOID);
        valueMap.put(uniqueLuceneId, entityId);
        valueMap.put("MODULE_ID", moduleId);
        valueMap.put("CHANGE_TYPE", changeType);
        valueMap.put("CHANGE_DATA", changeData);
        // Only positive ids are recorded, so 0 cannot serve as a real notify id.
        if(notifyId > 0)  {
            valueMap.put("NOTIFY_ID", notifyId);
        }
        ChangeCollectorUtil.insertSingleChangeToDB(SERVICENAME, valueMap, "" + changeType);
    }

    /**
     * Used to insert changes in bulk
     */
    public static void notifyBulkChange(JSONArray changeObjArray) throws Exception {
        ChangeCollectorUtil.insertBulkChangesToDB(SERVICENAME, changeObjArray);
    }

    /**
     * Used to insert changes for re-index in bulk
     */
    public static void notifyReindexChange(String ZSOID, JSONArray changeObjArray) throws Exception {
        // At most 500 changes per call. Larger sets must be split by the caller, e.g. 1200 changes
        // become batches of 500, 500 and 200.
        if (changeObjArray.length() > 500) {
            throw new Exception("Change Data limit exceeded");
        }
        // Re-index changes are written to DFS instead of the change table. Module id "-1" marks a
        // store-wide re-index.
        DFSUtil.writeChangesInDFS(SERVICENAME, ZSOID, "-1", changeObjArray, "" + SearchDFSConstants.CHANGE_TYPE.REINDEX_CHANGE);
    }

    /**
     * Change to be triggered in the beginning of the re-index.
     */
    public static void notifyReindexStartChange(String ZSOID) throws Exception {
        notifyReindexStartChange(ZSOID, -1l);
    }

    /**
     * CHANGE_DATA is added only for a positive document count, so with the default -1 the row has
     * no change data at all. Here it is a HashMap, while the end change uses a JSONObject.
     */
    public static void notifyReindexStartChange(String ZSOID, long notifyId, long totalDocumentCount) throws Exception {
        String storeNameKey = IndexConfigManager.getIndexHelperConfig(SERVICENAME, SearchGridConstants.storeNameKey);
        HashMap valueMap = new HashMap();
        HashMap changeCountMap = new HashMap();
        if (totalDocumentCount > 0) {
            changeCountMap.put("changes_count", totalDocumentCount);
            valueMap.put("CHANGE_DATA", changeCountMap);
        }
        valueMap.put(storeNameKey, ZSOID);
        // "-1" marks a store-wide re-index rather than a single module.
        valueMap.put("MODULE_ID", "-1");
        valueMap.put("CHANGE_TYPE", SearchDFSConstants.CHANGE_TYPE.REINDEX_START_CHANGE);
        if (notifyId > 0) {
            valueMap.put("NOTIFY_ID", notifyId);
        }
        ChangeCollectorUtil.insertSingleChangeToDB(SERVICENAME, valueMap, "" + SearchDFSConstants.CHANGE_TYPE.REINDEX_START_CHANGE);
    }

    public static void notifyReindexStartChange(String ZSOID, long notifyId) throws Exception {
        notifyReindexStartChange(ZSOID, notifyId, -1);
    }

    /**
     * Re-Index change to be triggered towards the end of re-index
     */
    public static void notifyReindexEndChange(String ZSOID, long totalDocumentCount) throws Exception {
        String storeNameKey = IndexConfigManager.getIndexHelperConfig(SERVICENAME, SearchGridConstants.storeNameKey);
        HashMap valueMap = new HashMap();
        valueMap.put(storeNameKey, ZSOID);
        valueMap.put("MODULE_ID", "-1");
        valueMap.put("CHANGE_TYPE", SearchDFSConstants.CHANGE_TYPE.REINDEX_END_CHANGE);
        JSONObject changeData = new JSONObject();
        // metaReindexing is always set on the end change; changes_count is added only when
        // positive.
        changeData.put("metaReindexing", true);
        if (totalDocumentCount > 0) {
            changeData.put("changes_count", totalDocumentCount);
        }
        valueMap.put("CHANGE_DATA", changeData);
        ChangeCollectorUtil.insertSingleChangeToDB(SERVICENAME, valueMap, "" + SearchDFSConstants.CHANGE_TYPE.REINDEX_END_CHANGE);
    }

    public static void notifyModuleReindexChange(String ZSOID, String moduleId, JSONArray changeObjArray) throws Exception {
        // The same 500-change limit as notifyReindexChange applies to each module batch.
        if (changeObjArray.length() > 500) {
            throw new Exception("Change Data limit exceeded");
        }
        DFSUtil.writeChangesInDFS(SERVICENAME, ZSOID, moduleId, changeObjArray, "" + SearchDFSConstants.CHANGE_TYPE.MODULE_REINDEX_CHANGE);
    }

    public static void notifyModuleReindexStartChange(String ZSOID, String moduleId) throws Exception {
        notifyModuleReindexStartChange(ZSOID, moduleId, -1l);
    }

    /**
     * CHANGE_DATA is added only for a positive document count; a notify id of zero or less is
     * omitted.
     */
    public static void notifyModuleReindexStartChange(String ZSOID, String moduleId, long notifyId, long totalDocumentCount) throws Exception {
        String storeNameKey = IndexConfigManager.getIndexHelperConfig(SERVICENAME, SearchGridConstants.storeNameKey);
        HashMap valueMap = new HashMap();
        HashMap changeCountMap = new HashMap();
        if (totalDocumentCount > 0) {
            changeCountMap.put("changes_count", totalDocumentCount);
            valueMap.put("CHANGE_DATA", changeCountMap);
        }
        valueMap.put(storeNameKey, ZSOID);
        valueMap.put("MODULE_ID", moduleId);
        valueMap.put("CHANGE_TYPE", SearchDFSConstants.CHANGE_TYPE.MODULE_REINDEX_START_CHANGE);
        if (notifyId > 0) {
            valueMap.put("NOTIFY_ID", notifyId);
        }
        ChangeCollectorUtil.insertSingleChangeToDB(SERVICENAME, valueMap, "" + SearchDFSConstants.CHANGE_TYPE.MODULE_REINDEX_START_CHANGE);
    }

    public static void notifyModuleReindexStartChange(String ZSOID, String moduleId, long notifyId) throws Exception {
        notifyModuleReindexStartChange(ZSOID, moduleId, notifyId, -1l);
    }

    public static void notifyModuleReindexEndChange(String ZSOID, String moduleId, long totalDocumentCount) throws Exception {
        String storeNameKey = IndexConfigManager.getIndexHelperConfig(SERVICENAME, SearchGridConstants.storeNameKey);
        HashMap valueMap = new HashMap();
        valueMap.put(storeNameKey, ZSOID);
        valueMap.put("MODULE_ID", moduleId);
        valueMap.put("CHANGE_TYPE", SearchDFSConstants.CHANGE_TYPE.MODULE_REINDEX_END_CHANGE);
        JSONObject changeData = new JSONObject();
        changeData.put("metaReindexing", true);
        if (totalDocumentCount > 0) {
            changeData.put("changes_count", totalDocumentCount);
        }
        valueMap.put("CHANGE_DATA", changeData);
        ChangeCollectorUtil.insertSingleChangeToDB(SERVICENAME, valueMap, "" + SearchDFSConstants.CHANGE_TYPE.MODULE_REINDEX_END_CHANGE);
    }

}
