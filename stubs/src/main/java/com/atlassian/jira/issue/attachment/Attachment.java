// Stand-in for the host's issue attachment, written from this project's calls.
package com.atlassian.jira.issue.attachment;

import java.sql.Timestamp;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface Attachment
{
    Long getId();

    String getFilename();

    String getMimetype();

    Long getFilesize();

    Timestamp getCreated();

    String getAuthorKey();

    ApplicationUser getAuthorObject();

    Issue getIssueObject();
}
