/*
 * Collects the paging, module, field-selection and filter settings of one search request, plus a
 * flag and a JSON object that decide how results are validated. Callers fill it through the
 * setters and add methods, and the getters hand the values back. The three filter maps key a field
 * name to its value list, grouped as OR, AND or NOT. getValidationObject turns the flag and the
 * callback object into a ValidationObject.
 */
package com.adventnet.zoho.agent;

import com.adventnet.zoho.search.ValidationObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Defaults: start 0, 10 results, 10 search retries and module id "-1". Validation is on
 * unless setValidationDisabled(true) is called.
 */
public class OPInputQueryObject {

    private int start = 0;
    private int noOfResults = 10;
    private int noOfSearchRetries = 10;
    private String moduleId = "-1";
    /**
     * Stays null until setFieldToFetch is called, so the getter returns null rather than an empty
     * list.
     */
    private ArrayList fieldToFetch;
    private boolean fetchAllFields;
    private String zuid;
    /**
     * Each filter map starts empty, and its getter returns the live map, so changes made through
     * it reach this object.
     */
    private HashMap orFilterMap = new HashMap();
    private HashMap andFilterMap = new HashMap();
    private HashMap notFilterMap = new HashMap();
    private boolean returnOnlyCountIfMoreResults = false;
    /**
     * False by default, so filter and model validation are on until a caller turns them off.
     */
    private boolean isValidationDisabled = false;
    /**
     * Starts as an empty JSON object; getValidationObject attaches it only once it holds at least
     * one key.
     */
    private JSONObject searchCustomValidationObj = new JSONObject();

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getNoOfResults() {
        return noOfResults;
    }

    public void setNoOfResults(int noOfResults) {
        this.noOfResults = noOfResults;
    }

    public int getNoOfSearchRetries() {
        return noOfSearchRetries;
    }

    public void setNoOfSearchRetries(int noOfSearchRetries) {
        this.noOfSearchRetries = noOfSearchRetries;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public ArrayList getFieldToFetch() {
        return fieldToFetch;
    }

    public void setFieldToFetch(ArrayList fieldToFetch) {
        this.fieldToFetch = fieldToFetch;
    }

    public boolean isFetchAllFields() {
        return fetchAllFields;
    }

    public void setFetchAllFields(boolean fetchAllFields) {
        this.fetchAllFields = fetchAllFields;
    }

    public String getZuid() {
        return zuid;
    }

    public void setZuid(String zuid) {
        this.zuid = zuid;
    }

    public HashMap getOrFilterMap() {
        return orFilterMap;
    }

    /**
     * put replaces any list already stored for the same field, so adding a field twice keeps only
     * the last list, stored as given.
     */
    public void addORFilter(String field, List valueList) {
        this.orFilterMap.put(field, valueList);
    }

    public HashMap getAndFilterMap() {
        return andFilterMap;
    }

    public void addANDFilter(String field, List valueList) {
        this.andFilterMap.put(field, valueList);
    }

    public HashMap getNotFilterMap() {
        return notFilterMap;
    }

    public void addNOTFilter(String field, List valueList) {
        this.notFilterMap.put(field, valueList);
    }

    public boolean isReturnOnlyCountIfMoreResults() {
        return returnOnlyCountIfMoreResults;
    }

    public void setReturnOnlyCountIfMoreResults(boolean returnOnlyCountIfMoreResults) {
        this.returnOnlyCountIfMoreResults = returnOnlyCountIfMoreResults;
    }

    public JSONObject getSearchCustomValidationObj() {
        return searchCustomValidationObj;
    }

    /**
     * A null value here makes getValidationObject fail with a NullPointerException at its isEmpty
     * check.
     */
    public void setSearchCustomValidationObj(JSONObject searchCustomValidationObj) {
        this.searchCustomValidationObj = searchCustomValidationObj;
    }

    /**
     * Can be invoked by user to DISABLE Filter/Model Security Validation
     *
     * @param validationDisabled
     */
    public void setValidationDisabled(boolean validationDisabled) {
        isValidationDisabled = validationDisabled;
    }

    public boolean isValidationDisabled() {
        return isValidationDisabled;
    }

    /**
     * Validation Object for Filter and modelSpecificFilter Validation
     */
    public ValidationObject getValidationObject() {
        // A new ValidationObject is built on each call, so later changes to the disabled flag do
        // not reach objects already returned.
        ValidationObject validationObject = new ValidationObject();
        validationObject.setValidationDisabled(isValidationDisabled());
        if (!searchCustomValidationObj.isEmpty()) {
            validationObject.setCustomValidationCallbackObj(searchCustomValidationObj);
        }
        return validationObject;
    }

}
