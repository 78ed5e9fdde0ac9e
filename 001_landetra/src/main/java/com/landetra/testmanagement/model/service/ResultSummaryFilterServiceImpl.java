/*
 * Keeps one stored filter row for each pair of user key and project id, and hands out sanitized
 * copies of it. getFilter looks the row up and, if there is none, creates an empty one; the public
 * saveFilter overwrites every criterion and creates the row first when needed. Both write paths
 * take the same named cluster lock and repeat the lookup inside it, so the check for an existing
 * row and the create happen as one step for callers of this class. State lists are turned into
 * comma-joined numbers through the result service.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ResultSummaryFilter;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.QueryHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ResultSummaryFilterServiceImpl implements ResultSummaryFilterService {
    private final ActiveObjects _ao;
    private final ResultService _resultService;
    /**
     * This is one lock name for the whole class, so filter saves for all users and projects wait
     * on each other, not just saves for the same pair.
     */
    private static final String LOCK_NAME = ResultSummaryFilterServiceImpl.class.getName() + ".myLockedTask";
    private final ClusterLockService _clusterLockService;

    public ResultSummaryFilterServiceImpl(ActiveObjects ao, ResultService resultService, ClusterLockService _clusterLockService) {
        this._ao = ao;
        this._resultService = resultService;
        this._clusterLockService = _clusterLockService;
    }

    @Override
    public ResultSummaryFilter getFilter(ApplicationUser user, Project prj) {
        if (user == null) { throw new InvalidParameterException("user"); }
        if (prj == null) { throw new InvalidParameterException("prj"); }

        // This lookup runs without the lock; a row that another caller creates in between is
        // caught by the second lookup inside the private saveFilter.
        ResultSummaryFilter filter = loadFilter(user, prj);
        if (filter == null) {
            return AoSanitizer.sanitize(saveFilter(user, prj));
        }
        return AoSanitizer.sanitize(filter);
    }

    private ResultSummaryFilter loadFilter(ApplicationUser user, Project prj) {
        ResultSummaryFilter[] filter = _ao.find(
                ResultSummaryFilter.class, QueryHelper.select(ResultSummaryFilter.class).where("USER = ? AND PROJECT = ?", user.getKey(), prj.getId())
                        .limit(1));

        // The query asks for at most one row, so if several rows existed for the pair, only the
        // first one returned would be used.
        if (filter.length == 0) { return null; }

        return AoSanitizer.sanitize(filter[0]);
    }

    @Override
    public ResultSummaryFilter saveFilter(ApplicationUser user, Project prj, @Nullable String planName, @Nullable String issueSummary, @Nullable String executionName,
                                          @Nullable String assignee, @Nullable List<EnumConstants.SummaryState> states, @Nullable Project testProject, @Nullable List<Long> testComponents,
                                          @Nullable List<Long> testFixVersions, @Nullable Date fromDate, @Nullable Date toDate, @Nullable Boolean hidePlans,
                                          @Nullable Boolean hideSingles) {
        Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
        lock.lock();
        try {
            // The checks sit inside the try, so the lock is released even when they throw.
            if (user == null) { throw new InvalidParameterException("user"); }
            if (prj == null) { throw new InvalidParameterException("prj"); }

            ResultSummaryFilter planFilter = loadFilter(user, prj);
            if (planFilter == null) {
                planFilter = _ao.create(ResultSummaryFilter.class);
                planFilter.setUser(user.getKey());
                planFilter.setProject(prj.getId());
            }

            // Null text criteria are stored as empty strings and other text is trimmed, e.g. "
            // Plan A " becomes "Plan A".
            planFilter.setPlanName(planName == null ? "" : planName.trim());
            planFilter.setIssueSummary(issueSummary == null ? "" : issueSummary.trim());
            planFilter.setExecutionName(executionName == null ? "" : executionName.trim());
            planFilter.setAssignee(assignee == null ? "" : assignee.trim());
            planFilter.setState(mapFromStatesList(states));
            planFilter.setTestProject(testProject == null ? "" : testProject.getId().toString());
            // Id lists become comma-joined text, e.g. [10, 20] becomes "10,20"; the dates below
            // are stored as given, null included.
            planFilter.setTestComponents(testComponents == null ? "" : StringUtils.join(testComponents, ","));
            planFilter.setTestFixVersions(testFixVersions == null ? "" : StringUtils.join(testFixVersions, ","));
            planFilter.setFromDate(fromDate);
            planFilter.setToDate(toDate);
            planFilter.setHidePlans(hidePlans == null ? Boolean.FALSE : hidePlans);
            planFilter.setHideSingles(hideSingles == null ? Boolean.FALSE : hideSingles);

            planFilter.save();

            return AoSanitizer.sanitize(planFilter);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Creates a filter with every field cleared, or returns the one already stored; getFilter
     * uses this when the pair has no filter yet.
     */
    private ResultSummaryFilter saveFilter(ApplicationUser user, Project prj) {
        Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
        lock.lock();
        try {
            if (user == null) { throw new InvalidParameterException("user"); }
            if (prj == null) { throw new InvalidParameterException("prj"); }

            ResultSummaryFilter planFilter = loadFilter(user, prj);
            // Another caller may have created the row since getFilter looked; returning that row
            // here keeps a second row from being created.
            if (planFilter != null) { return planFilter; }
            planFilter = _ao.create(ResultSummaryFilter.class);
            planFilter.setUser(user.getKey());
            planFilter.setProject(prj.getId());

            planFilter.setPlanName("");
            planFilter.setIssueSummary("");
            planFilter.setExecutionName("");
            planFilter.setAssignee("");
            planFilter.setState("");
            planFilter.setTestProject("");
            planFilter.setTestComponents("");
            planFilter.setTestFixVersions("");
            planFilter.setFromDate(null);
            planFilter.setToDate(null);
            planFilter.setHidePlans(Boolean.FALSE);
            planFilter.setHideSingles(Boolean.FALSE);

            planFilter.save();

            return AoSanitizer.sanitize(planFilter);
        } finally {
            lock.unlock();
        }
    }


    private String mapFromStatesList(List<EnumConstants.SummaryState> states) {
        // A null or empty list gives an empty string, the same value the empty filter uses for no
        // state criterion.
        if (states == null || states.isEmpty()) {
            return "";
        }

        List<Long> stateValues = new ArrayList<>();
        for (EnumConstants.SummaryState state : states) {
            try {
                // A state whose mapping throws is dropped, so the stored list can be shorter than
                // the input; e.g. if the two given states map to 2 and 5, the result is "2,5".
                stateValues.add(_resultService.mapFromState(state));
            } catch (Exception ex) {
            }
        }

        return StringUtils.join(stateValues, ",");
    }
}
