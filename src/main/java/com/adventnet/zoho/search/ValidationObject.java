package com.adventnet.zoho.search;

import org.json.JSONObject;

/**
 * What the search bean needs to validate results: whether validation is off, and the caller's
 * custom validation object.
 */
public class ValidationObject {

    private boolean validationDisabled = true;
    private JSONObject customValidationCallbackObj;

    public void setValidationDisabled(boolean validationDisabled) {
        this.validationDisabled = validationDisabled;
    }

    public boolean isValidationDisabled() {
        return validationDisabled;
    }

    public void setCustomValidationCallbackObj(JSONObject customValidationCallbackObj) {
        this.customValidationCallbackObj = customValidationCallbackObj;
    }

    public JSONObject getCustomValidationCallbackObj() {
        return customValidationCallbackObj;
    }
}
