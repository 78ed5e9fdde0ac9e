// Stand-in for the host's issue constant (type, status, priority, resolution), written from this project's calls.
package com.atlassian.jira.issue;

public interface IssueConstant
{
    String getId();

    String getName();

    String getDescription();

    String getIconUrl();

    String getNameTranslation();
}
