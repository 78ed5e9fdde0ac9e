/*
 * Keeps each user's execution page size per project in the shared Atlassian cache. Each user has a
 * cache named by getUserCacheKey, holding one entry under that same key: a
 * ProjectExecutionSettings object serialized to a byte list. Writes load the current settings,
 * change one project's size and store the whole object again. Reads fall back to the default page
 * size when nothing usable is found.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.landetra.testmanagement.model.objects.ProjectExecutionSettings;
import com.landetra.testmanagement.util.Constants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ObjectSerialization;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class TestExecutionCacheServiceImpl implements TestExecutionCacheService {
    /**
     * Supplies the per-user caches; both the update and the read path fetch the cache through it
     * by name.
     */
    private final CacheManager cacheManager;
    private final LoggerHelper loggerHelper;

    /**
     * Shared start and end log label, used by the public getter and the private loader it calls.
     */
    private static final String GET_PROJECT_EXECUTION_SETTINGS = "getProjectExecutionSettings";

    @Autowired
    public TestExecutionCacheServiceImpl(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
        loggerHelper = new LoggerHelper(TestExecutionCacheServiceImpl.class);
    }

    @Override
    public void updateOrCreateExecutionsData(long projectId, String userKey, int executions) throws IOException, ClassNotFoundException {
        loggerHelper.start("updateOrCreateExecutionsData");
        loggerHelper.param(projectId, userKey, executions);

        // Zero or a negative size is replaced by the default page size before it is stored.
        if (executions <= 0) {
            executions = Constants.EXECUTION_PAGE_DEFAULT_SIZE;
        }

        String userCacheKey = getUserCacheKey(userKey);
        Cache<String, List<Byte>> cache = cacheManager.getCache(userCacheKey);
        // Read-modify-write: the other projects' sizes already cached for this user are kept, and
        // only this project's entry is changed.
        ProjectExecutionSettings projectExecutionSettings = getProjectExecutionSettings(userKey);
        projectExecutionSettings.updateExecutions(projectId, executions);
        // The whole settings object is stored again as serialized bytes under the user's key.
        cache.put(userCacheKey, ObjectSerialization.serialize(projectExecutionSettings));
        loggerHelper.end("updateOrCreateExecutionsData");
    }

    @Override
    public int getProjectExecutionSettings(String userKey, long prjId) {
        loggerHelper.start(GET_PROJECT_EXECUTION_SETTINGS);
        loggerHelper.param(userKey, prjId);
        try {
            ProjectExecutionSettings projectExecutionSettings = getProjectExecutionSettings(userKey);
            // Returns the default when no settings are available, before any per-project lookup is
            // attempted.
            if (projectExecutionSettings == null) {
                return Constants.EXECUTION_PAGE_DEFAULT_SIZE;
            }
            // Math.toIntExact throws ArithmeticException if the stored long does not fit in an
            // int, and the catch below then returns the default.
            return Math.toIntExact(projectExecutionSettings.getExecutions(prjId));
        } catch (Exception e) {
            loggerHelper.warn("Fail to get ProjectExecutionSettings page size, defaulting to: 5");
            return Constants.EXECUTION_PAGE_DEFAULT_SIZE;
        } finally {
            loggerHelper.end(GET_PROJECT_EXECUTION_SETTINGS);
        }
    }

    public String getUserCacheKey(String userKey) {
        loggerHelper.start("getUserCacheKey");
        loggerHelper.param(userKey);
        loggerHelper.end("getUserCacheKey");
        // Cache name and entry key are the same string, for example user key "u1" gives
        // "easeTestExecutionsu1".
        return "easeTestExecutions" + userKey;
    }

    private ProjectExecutionSettings getProjectExecutionSettings(String userKey) throws IOException, ClassNotFoundException {
        loggerHelper.start(GET_PROJECT_EXECUTION_SETTINGS);
        loggerHelper.param(userKey);
        String userCacheKey = getUserCacheKey(userKey);
        Cache<String, List<Byte>> cache = cacheManager.getCache(userCacheKey);
        List<Byte> projectExecutionSettingsByte = cache.get(userCacheKey);
        // With no cached bytes the user starts from an empty settings object, which the update
        // path then fills in.
        ProjectExecutionSettings projectExecutionSettings = new ProjectExecutionSettings();

        if (projectExecutionSettingsByte != null) {
            projectExecutionSettings = (ProjectExecutionSettings) ObjectSerialization.deserialize(projectExecutionSettingsByte);
        }

        loggerHelper.end(GET_PROJECT_EXECUTION_SETTINGS);
        return projectExecutionSettings;
    }
}
