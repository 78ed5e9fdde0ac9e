// Stand-in for the host's issue comment, written from this project's calls.
package com.atlassian.jira.issue.comments;

import java.util.Date;

import com.atlassian.jira.issue.Issue;

public interface Comment
{
    Long getId();

    String getBody();

    String getAuthorKey();

    Date getCreated();

    Issue getIssue();
}
