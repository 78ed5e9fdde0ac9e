/*
 * Serializable settings for an integrity check on one project, with flags, a check count and a
 * References object that is final and never null.
 */
package com.landetra.testmanagement.model.objects;

import java.io.Serializable;

public class RequestDataIntegrityCheck implements Serializable {

    public long projectId;
    public boolean fixErrors;
    public boolean allChecks;
    public int checkCount;

    public final References checkReferences = new References();
}
