package com.adventnet.zoho.search.results;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Structure to hold information received about a result obtained from Search result.
 */

public class ResultObject {
	private float score;
	/**
	 * Raw map. getValue and toString cast every value to String, so a non-String value put in
	 * through getFieldMap will throw ClassCastException there.
	 */
	private HashMap fieldMap = new HashMap();
	private JSONObject rawApiResponse;
	/**
	 * Defaults to the empty string rather than null, so getSummary and toString never yield a null
	 * summary unless setSummary(null) is called.
	 */
	private String summary = ""; 
	private JSONArray multipleFieldSnippets;
	/**
	 * Stays -1 until setIndexType is called.
	 */
	private int indexType = -1;
	
	Object[] sortFieldVal = null;
	
	/**
	 * Sets the score.
	 * @param score The relevance score for the search result
	 */
	public void setScore(float score)
	{
		this.score = score;
	}
	
	/**
	 * Obtain the relevance score for the ResultObject.
	 * @return The relevance scare for the search result.
	 */
	public float getScore()
	{
		return this.score;
	}
	
	/**
	 * Adds a field into the search result.
	 * @param field_name The name of the field.
	 * @param value The value to be attached with the field.
	 */
	public void addField(String field_name, String value)
	{
		fieldMap.put(field_name, value);
	}
	
	/**
	 * Removes a field from the search result.
	 * @param fieldName Name of the field
	 * @return The value attached to the field, null if no 
	 * such field exists.
	 */
	public Object removeField(String fieldName)
	{
		return fieldMap.remove(fieldName);
	}
	
	/**
	 * Obtain the name of all fields assoicated with the search result.
	 * The iterator is over strings.
	 */
	public Iterator getFieldNames()
	{
		return fieldMap.keySet().iterator();
	}
	
	/**
	 * Obtain the value assoicated with a field
	 * @param fieldName Name of the field
	 * @return the value, null if there is no field
	 * with specified name.
	 */
	public String getValue(String fieldName)
	{
		return (String)fieldMap.get(fieldName);
	}
	
	/**
	 * Set the summary for the result
	 * @param summary The summary for the search result.
	 */
	public void setSummary(String summary)
	{
		this.summary = summary;
	}
	
	/**
	 * Obtain the summary for the search result
	 * @return the search results summary.
	 */
	public String getSummary()
	{
		return this.summary;
	}
	
	public void setMultipleFieldSnippets(JSONArray multipleFieldSnippets)
	{
		this.multipleFieldSnippets = multipleFieldSnippets;
	}
	
	public JSONArray getMultipleFieldSnippets()
	{
		return this.multipleFieldSnippets;
	}
	
	/**
	 * Obtains a string representation of all the fields 
	 * in the search result.
	 */
	public String toString()
	{
		StringBuilder sb =  new StringBuilder();
		sb.append("score  : "+score+"\t");
		Iterator iterator = fieldMap.keySet().iterator();
		while(iterator.hasNext())
		{
			String key = (String)iterator.next();
			String value = (String)fieldMap.get(key);
			sb.append(key+" : "+value+"\t");
		}
		sb.append("summary : "+this.summary);
		return sb.toString();
	}
	
	public void setIndexType(int indexType)
	{
		this.indexType = indexType;
	}
	public int getIndexType()
	{
		return this.indexType;
	}
	public boolean containsKey(String key) 
	{
		return this.fieldMap.containsKey(key);
	}
	public int getNoOfFields() 
	{
		return this.fieldMap.size();
	}
	/**
	 * Merges another map into this result. The "url" key is always skipped. A new key is stored as
	 * its value's toString(). An existing key with a different value becomes "old||new", so "a"
	 * then "b" gives "a||b", and a third value "c" gives "a||b||c". An equal value leaves the
	 * entry unchanged. A null value in map throws NullPointerException, and a non-String key
	 * throws ClassCastException.
	 */
	public void addFieldMap(HashMap map) 
	{
		Iterator iterator = map.keySet().iterator();
		while(iterator.hasNext())
		{
			String key = (String)iterator.next();
			if(key.equals("url"))
			{
				continue;
			}
			String newValue  = map.get(key).toString();
			if(!this.fieldMap.containsKey(key))
			{
				this.fieldMap.put(key, newValue);
			}
			else
			{
				String oldValue = this.fieldMap.get(key).toString();
				if(!oldValue.equals(newValue))
				{
					this.fieldMap.put(key, oldValue+"||"+newValue);
				}
			}
		}
	}
	/**
	 * Returns the live map, so edits through it change this result.
	 */
	public HashMap getFieldMap() 
	{
		return this.fieldMap;
	}
	
	public void setRawApiResponse(JSONObject object) 
	{
		this.rawApiResponse = object;
	}
	
	public JSONObject getRawApiResponse()
	{
		return this.rawApiResponse;
	}
	
	public boolean hasRawApiResponse() {
		// An empty JSON object counts the same as no response.
		return this.rawApiResponse != null && this.rawApiResponse.length() > 0;
	}
}
