/*
 * Callbacks that a host service implements for the search layer. They report index status for
 * request ids, request full changes, send all document details, and return the invalidated entries
 * from a set of search results.
 */
package com.adventnet.zoho.agent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SearchServiceAPI
{
    void notifyIndexStatus(String serviceName, List<Long> rqIds, int status);

    boolean requestForFullChanges(JSONArray changes) throws Exception;

    boolean sendAllDocDetails(String serviceName);

    ArrayList<String> getInValidatedResults(JSONArray searchResults, String serviceName, JSONObject inputParams);
}
