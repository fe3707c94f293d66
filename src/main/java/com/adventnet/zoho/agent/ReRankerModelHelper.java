/*
 * Contract for a pluggable reranker: given a query and a raw list of documents, it returns an
 * array of scores.
 */
package com.adventnet.zoho.agent;

import java.util.ArrayList;

public interface ReRankerModelHelper {
  double[] reRank(String query, ArrayList docs) throws Exception;
}
