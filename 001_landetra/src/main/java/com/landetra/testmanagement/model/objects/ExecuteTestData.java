/*
 * Pairs a test runner state from EnumConstants with a test result string.
 */
package com.landetra.testmanagement.model.objects;

import com.landetra.testmanagement.util.EnumConstants;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecuteTestData {
    public EnumConstants.TestRunnerState status;
    public String testResult;
}
