/*
 * Data upgrade to model version 2 that recomputes the hasExecution flag of every TestPlan. Deleted
 * plans with a non-blank name take their answer from the injected ResultService, and all other
 * plans are set to true. Each plan is updated and saved on its own, so a failure on one plan is
 * logged and the scan goes on to the next.
 */
package com.landetra.testmanagement.model.upgrade.v2;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.util.LoggerHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

final class UpgradeTask002 implements ActiveObjectsUpgradeTask {

    private final ResultService resultService;
    private final static LoggerHelper loggerHelper = new LoggerHelper(UpgradeTask002.class);
    private static final String UPGRADE_REASON = "Setting hasExecution column to true for deleted TestPan if it still has undeleted execution";
    private static final String TASK_NAME = "UpgradeTask002";

    public UpgradeTask002(final ResultService resultService) {
        this.resultService = resultService;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        final Date startDate = new Date();
        loggerHelper.logStart(startDate, TASK_NAME);
        List<LoggerHelper.UpgradeTaskLogger> tableLoggers = new ArrayList<LoggerHelper.UpgradeTaskLogger>();
        LoggerHelper.UpgradeTaskLogger testPlanLog = new LoggerHelper.UpgradeTaskLogger(TestPlan.class);
        tableLoggers.add(testPlanLog);
        // Migrating TestPlan first makes sure its schema, including the hasExecution column, is
        // current before any rows are written.
        ao.migrate(TestPlan.class);
        for (TestPlan testPlan : ao.find(TestPlan.class)) {
            try {
                boolean hasExecution;
                // Example: a deleted plan named "Smoke" asks the service, while a deleted plan
                // with a blank name, or any plan that is not deleted, gets true without a query.
                if (!StringUtils.isBlank(testPlan.getName()) && testPlan.getDeleted()) {
                    try {
                        hasExecution = resultService.hasExecution(testPlan);
                    } catch (Exception ex) {
                        hasExecution = false;
                        loggerHelper.warn("Failed to evaluate executions for TestPlan id = " + testPlan.getID());
                    }
                } else {
                    hasExecution = true;
                }
                testPlan.setHasExecution(hasExecution);
                testPlan.save();
            } catch (Exception ex) {
                //skip test plans that fail to update
                loggerHelper.warn("Failed to update hasExecution for TestPlan id = " + testPlan.getID() + ": " + ex);
            }
        }
        loggerHelper.logEnd(startDate, new Date(), TASK_NAME, tableLoggers, UPGRADE_REASON);
    }
}
