/*
 * Data upgrade to model version 1 that creates a PermissionProject row for each project referenced
 * by the project tree, a personal or public coverage filter, or a non-deleted execution, unless a
 * row for that project already exists. The four source tables are migrated first and then scanned
 * in turn. One shared set of project ids carries across all four scans, so each id is looked up
 * and possibly inserted at most once. Each inserted row raises the count of a logger that is
 * passed to the closing log together with the reason text.
 */
package com.landetra.testmanagement.model.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.landetra.testmanagement.model.ao.CoveragePersonalFilter;
import com.landetra.testmanagement.model.ao.CoveragePublicFilter;
import com.landetra.testmanagement.model.ao.PermissionProject;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.QueryHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.Query;

public class UpgradeTask001 implements ActiveObjectsUpgradeTask {

    private final static LoggerHelper loggerHelper = new LoggerHelper(UpgradeTask001.class);
    /**
     * Reason text handed to logEnd so the run log states why rows were added.
     */
    private static final String UPGRADE_REASON = "Activating projects if it contains issues in project tree, filters in coverage view and executions";

    @Override
    public ModelVersion getModelVersion() {
        // Model version this task brings the stored data to.
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        final Date startDate = new Date();
        loggerHelper.logStart(startDate, "UpgradeTask001");
        // Only one logger is registered, for PermissionProject, since that is the only table this
        // task writes.
        List<LoggerHelper.UpgradeTaskLogger> tableLoggers = new ArrayList<LoggerHelper.UpgradeTaskLogger>();
        LoggerHelper.UpgradeTaskLogger permissionProjectLog = new LoggerHelper.UpgradeTaskLogger(PermissionProject.class);
        tableLoggers.add(permissionProjectLog);

        //Upgrade required models before accessing them
        ao.migrate(ProjectTreeItem.class);
        ao.migrate(CoveragePersonalFilter.class);
        ao.migrate(CoveragePublicFilter.class);
        ao.migrate(ResultSummary.class);

        //Activating projects on project tree
        final Set<Long> activatedProjectIds = new HashSet<Long>();
        // Selecting only the distinct PROJECT column returns one entity per project, and only
        // getProject is read from these rows.
        for (ProjectTreeItem item : ao.find(ProjectTreeItem.class, Query.select("PROJECT").distinct())) {
            //checking if projectId already processed
            if (activatedProjectIds.add(item.getProject())) {
                // A project that already has a row is left alone; otherwise a new row holding just
                // the project id is created, counted and saved.
                if (getPermissionProject(ao, item.getProject())) {
                    activatedProjectIds.add(item.getProject());
                } else {
                    final PermissionProject permissionProject = ao.create(PermissionProject.class);
                    permissionProject.setProject(item.getProject());
                    permissionProjectLog.count++;
                    permissionProject.save();
                }
            }
        }

        //Activating projects on personal filters
        for (CoveragePersonalFilter filter : ao.find(CoveragePersonalFilter.class)) {
            // The set is shared by all scans: if project 10 was handled in the tree scan, add
            // returns false here and this filter is skipped without another query.
            if (activatedProjectIds.add(filter.getProjectId())) {
                if (getPermissionProject(ao, filter.getProjectId())) {
                    activatedProjectIds.add(filter.getProjectId());
                } else {
                    final PermissionProject permissionProject = ao.create(PermissionProject.class);
                    permissionProject.setProject(filter.getProjectId());
                    permissionProjectLog.count++;
                    permissionProject.save();
                }
            }
        }

        //Activating projects on public filters
        for (CoveragePublicFilter filter : ao.find(CoveragePublicFilter.class)) {
            if (activatedProjectIds.add(filter.getProjectId())) {
                if (getPermissionProject(ao, filter.getProjectId())) {
                    activatedProjectIds.add(filter.getProjectId());
                } else {
                    final PermissionProject permissionProject = ao.create(PermissionProject.class);
                    permissionProject.setProject(filter.getProjectId());
                    permissionProjectLog.count++;
                    permissionProject.save();
                }
            }
        }

        //Activating projects with executions
        for (ResultSummary execution : ao.find(ResultSummary.class)) {
            // A deleted execution does not activate its project, though another scan may still
            // activate that project.
            if (!execution.getDeleted()) {
                if (activatedProjectIds.add(execution.getProjectId())) {
                    if (getPermissionProject(ao, execution.getProjectId())) {
                        activatedProjectIds.add(execution.getProjectId());
                    } else {
                        final PermissionProject permissionProject = ao.create(PermissionProject.class);
                        permissionProject.setProject(execution.getProjectId());
                        permissionProjectLog.count++;
                        permissionProject.save();
                    }
                }
            }
        }
        // The logger list goes to the closing log, so it reports how many PermissionProject rows
        // were created.
        loggerHelper.logEnd(startDate, new Date(), "UpgradeTask001", tableLoggers, UPGRADE_REASON);
    }

    /*
     *  Method returns true if PermissionProject object has already been created
     *  Purpose:- Prevent in adding the duplicate permissionProject obj in database
     */
    private boolean getPermissionProject(ActiveObjects ao, long prjId) {
        // Looks up rows by PROJECT with a bound parameter and answers only whether a non-null
        // first result exists.
        final PermissionProject[] results = ao.find(PermissionProject.class,
                QueryHelper.select(PermissionProject.class)
                        .where("PROJECT = ? ", prjId));
        return results != null && results.length > 0 && results[0] != null;
    }

}
