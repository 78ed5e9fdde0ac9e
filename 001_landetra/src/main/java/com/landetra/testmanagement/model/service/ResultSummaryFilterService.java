/*
 * Declares the per-user, per-project store of the result summary list filter: one call reads the
 * filter for a user and project, and the other overwrites all of its criteria at once.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ResultSummaryFilter;
import com.landetra.testmanagement.util.EnumConstants;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

@Transactional
public interface ResultSummaryFilterService {
    ResultSummaryFilter getFilter(ApplicationUser user, Project prj);

    /**
     * Every criterion may be null; the implementation stores null text and lists as empty strings
     * and null flags as false.
     */
    ResultSummaryFilter saveFilter(ApplicationUser user, Project prj, @Nullable String planName, @Nullable String issueSummary, @Nullable String executionName, @Nullable String assignee, @Nullable List<EnumConstants.SummaryState> state, @Nullable Project testProject, @Nullable List<Long> testComponents, @Nullable List<Long> testFixVersions, @Nullable Date fromDate, @Nullable Date toDate, @Nullable Boolean hidePlans, @Nullable Boolean hideSingles);
}
