// Stand-in for the host's issue manager, written from this project's calls.
package com.atlassian.jira.issue;

import java.util.Map;

import com.atlassian.jira.user.ApplicationUser;

public interface IssueManager
{
    MutableIssue getIssueObject(Long id);

    MutableIssue getIssueObject(String key);

    MutableIssue getIssueByCurrentKey(String key);

    MutableIssue getIssueByKeyIgnoreCase(String key);

    /** Creates the issue under the key "issue" of the fields: it gets the next id and the key PROJECT-n. */
    Issue createIssueObject(ApplicationUser remoteUser, Map<String, Object> fields);

    /** Deletes the issue with its sub-tasks, links and attachments and publishes the issue-deleted event. */
    void deleteIssue(ApplicationUser user, Issue issue, boolean sendMail);
}
