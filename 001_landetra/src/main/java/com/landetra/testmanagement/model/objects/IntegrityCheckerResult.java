/*
 * Collects integrity check outcomes in two lists of key-value maps, passed and errors, both
 * created empty so entries can be added at once.
 */
package com.landetra.testmanagement.model.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IntegrityCheckerResult implements Serializable {
    public List<HashMap<String,Object>> passed;
    public List<HashMap<String,Object>> errors;

    public IntegrityCheckerResult() {
        passed = new ArrayList<HashMap<String, Object>>();
        errors = new ArrayList<HashMap<String, Object>>();
    }
}
