/*
 * Declares storage of per-user, per-project execution page sizes.
 */
package com.landetra.testmanagement.model.service;

import java.io.IOException;

public interface TestExecutionCacheService {

    public void updateOrCreateExecutionsData(long projectId, String userKey, int executions) throws IOException, ClassNotFoundException;

    public int  getProjectExecutionSettings(String userKey, long prjId) throws IOException, ClassNotFoundException;
}
