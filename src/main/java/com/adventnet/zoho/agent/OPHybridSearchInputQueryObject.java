/*
 * Carries a keyword query alongside the vector field, vector query and optional filter query kept
 * by the parent class, so one object describes a search that combines both kinds of query.
 */
package com.adventnet.zoho.agent;

import com.adventnet.zoho.search.ValidationObject;

/**
 * Search input combining a keyword query with a vector query.
 */
public class OPHybridSearchInputQueryObject
        extends OPVectorSearchInputQueryObject {

    private String keyWordQuery = null;

    public OPHybridSearchInputQueryObject(String keyWordQuery, String vectorField, String vectorQueryString) {
        super(vectorField, vectorQueryString);
        this.keyWordQuery = keyWordQuery;
    }
    
    public OPHybridSearchInputQueryObject(String keyWordQuery, String vectorField, String vectorQueryString,String filterQueryString) {
        super(vectorField, vectorQueryString,filterQueryString);
        this.keyWordQuery = keyWordQuery;
    }

    public String getKeyWordQuery() {
        return keyWordQuery;
    }

    public void setKeyWordQuery(String query) {
        this.keyWordQuery = query;
    }

    @Override
    public ValidationObject getValidationObject() {
        ValidationObject validationObject = new ValidationObject();
        // Validation is always marked enabled here, whatever disabled flag the object carries; the
        // custom callback object is attached only when it holds at least one key.
        validationObject.setValidationDisabled(false);
        if (!this.getSearchCustomValidationObj().isEmpty()) {
            validationObject.setCustomValidationCallbackObj(this.getSearchCustomValidationObj());
        }
        return validationObject;
    }
}
