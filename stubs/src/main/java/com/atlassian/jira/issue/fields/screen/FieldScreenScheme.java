// Stand-in for the host's field screen scheme, written from this project's calls.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.operation.ScreenableIssueOperation;

/**
 * Which screen each issue operation (create, edit, view) shows.
 */
public interface FieldScreenScheme
{
    FieldScreen getFieldScreen(ScreenableIssueOperation issueOperation);
}
