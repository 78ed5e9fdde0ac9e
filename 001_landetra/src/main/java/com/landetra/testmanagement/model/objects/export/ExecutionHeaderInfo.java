/*
 * Counts passed, failed and not-executed tests for an execution header; each counter starts at
 * zero and only grows through its increment method.
 */
package com.landetra.testmanagement.model.objects.export;

// stores the execution status counts in execution headers
public class ExecutionHeaderInfo {
    /**
     * Fixed label shared by every execution header, exposed as a constant.
     */
    public static final String LABEL = "Execution Status";

    private int passedTests = 0;
    private int failedTests = 0;
    private int notExecutedTests = 0;

    public int getPassedTests() {
        return passedTests;
    }

    public void incrementPassedTests() {
        this.passedTests++;
    }

    public int getFailedTests() {
        return failedTests;
    }

    public void incrementFailedTests() {
        this.failedTests++;
    }

    public int getNotExecutedTests() {
        return notExecutedTests;
    }

    public void incrementNotExecutedTests() {
        this.notExecutedTests++;
    }
}
