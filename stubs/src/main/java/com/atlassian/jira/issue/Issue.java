// Stand-in for the host's issue, written from this project's calls.
package com.atlassian.jira.issue;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The host's Issue interface declares more members than this stub, such as getCreator, getVotes
 * and getWatches, so code compiled against this stub can call only the getters listed here.
 */
public interface Issue
{
    Long getId();

    String getKey();

    Long getProjectId();

    Project getProjectObject();

    String getSummary();

    String getDescription();

    String getEnvironment();

    IssueType getIssueType();

    IssueType getIssueTypeObject();

    String getStatusId();

    Status getStatus();

    Status getStatusObject();

    Priority getPriority();

    Priority getPriorityObject();

    Resolution getResolution();

    Resolution getResolutionObject();

    String getAssigneeId();

    ApplicationUser getAssignee();

    String getReporterId();

    ApplicationUser getReporter();

    Set<Label> getLabels();

    Collection<ProjectComponent> getComponentObjects();

    Collection<Version> getFixVersions();

    Collection<Version> getAffectedVersions();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getDueDate();

    Timestamp getResolutionDate();

    Long getOriginalEstimate();

    Long getEstimate();

    Long getTimeSpent();

    Long getSecurityLevelId();

    boolean isSubTask();

    Long getParentId();

    Issue getParentObject();

    Collection<Issue> getSubTaskObjects();

    Collection<Attachment> getAttachments();

    Object getCustomFieldValue(CustomField customField);

    IssueRenderContext getIssueRenderContext();
}
