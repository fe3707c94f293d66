package com.adventnet.zoho.agent;

import java.util.ArrayList;

/**
 * This interface should be implemented by the user class for ZiaSearch to get
 * the vector embedding of the query string.
 *
 */
public interface EmbeddingModelHelper {
	/**
	 * Receives the query strings and returns their embeddings as a float matrix.
	 */
	public float[][] getEmbedding(ArrayList<String> queries) throws Exception;
}
