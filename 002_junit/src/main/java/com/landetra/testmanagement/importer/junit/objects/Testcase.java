/*
 * Holds one testcase result with five fields: a JIRA issue key, a plan name, an executed flag, a
 * skipped flag and a message. It can be built whole through the annotated constructor or empty and
 * then filled through setters. There is no validation, so any field may be null.
 */
package com.landetra.testmanagement.importer.junit.objects;

import java.beans.ConstructorProperties;

public class Testcase {

    private String issueKey;
    private String planName;
    private boolean successfullyExecuted;
    private boolean skipped;
    private String message;

    /**
     * The annotation lists the property names in parameter order. This lets bean-aware libraries
     * match properties to constructor arguments by name. The list must be kept in step with the
     * parameters if they are reordered.
     */
    @ConstructorProperties({"issueKey", "planName", "successfullyExecuted", "skipped", "message"})
    public Testcase(String issueKey, String planName, boolean successfullyExecuted, boolean skipped, String message) {
        this.issueKey = issueKey;
        this.planName = planName;
        this.successfullyExecuted = successfullyExecuted;
        this.skipped = skipped;
        this.message = message;
    }

    /**
     * The no-argument constructor leaves both strings null and both flags false until the setters
     * run.
     */
    public Testcase() {
    }

    public String getIssueKey() {
        return issueKey;
    }

    public String getPlanName() {
        return planName;
    }

    public boolean isSuccessfullyExecuted() {
        return successfullyExecuted;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public String getMessage() {
        return message;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public void setSuccessfullyExecuted(boolean successfullyExecuted) {
        this.successfullyExecuted = successfullyExecuted;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * String fields are printed inside single quotes. A null field prints as 'null', which looks
     * the same as the text "null".
     */
    @Override
    public String toString() {
        return "Testcase{" +
                "issueKey='" + issueKey + '\'' +
                ", planName='" + planName + '\'' +
                ", successfullyExecuted=" + successfullyExecuted +
                ", skipped=" + skipped +
                ", message='" + message + '\'' +
                '}';
    }
}
