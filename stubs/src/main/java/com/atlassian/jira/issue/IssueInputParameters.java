// Stand-in for the host's issue input parameters, written from this project's calls.
package com.atlassian.jira.issue;

import java.util.Map;

/**
 * The host's interface has more setters than this stub, such as setResolutionId and
 * setComponentIds.
 */
public interface IssueInputParameters
{
    IssueInputParameters setProjectId(Long projectId);

    IssueInputParameters setIssueTypeId(String issueTypeId);

    IssueInputParameters setSummary(String summary);

    IssueInputParameters setDescription(String description);

    IssueInputParameters setReporterId(String reporterName);

    IssueInputParameters setAssigneeId(String assigneeName);

    IssueInputParameters setPriorityId(String priorityId);

    IssueInputParameters setStatusId(String statusId);

    IssueInputParameters addCustomFieldValue(String fieldId, String... values);

    Long getProjectId();

    String getIssueTypeId();

    String getSummary();

    String getDescription();

    String getReporterId();

    String getAssigneeId();

    String getPriorityId();

    String getStatusId();

    Map<String, String[]> getActionParameters();
}
