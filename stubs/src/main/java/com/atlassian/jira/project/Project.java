// Stand-in for the host's project, written from this project's calls.
package com.atlassian.jira.project;

import java.util.Collection;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Fewer methods than the host's Project, which also has getAvatar.
 */
public interface Project
{
    Long getId();

    String getKey();

    String getName();

    String getDescription();

    String getLeadUserName();

    String getLeadUserKey();

    ApplicationUser getProjectLead();

    Collection<ProjectComponent> getProjectComponents();

    Collection<Version> getVersions();

    Collection<IssueType> getIssueTypes();
}
