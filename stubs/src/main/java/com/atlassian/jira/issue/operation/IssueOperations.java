// Stand-in for the host's issue operations (create, edit, view), written from this project's calls.
package com.atlassian.jira.issue.operation;

public final class IssueOperations
{
    public static final ScreenableIssueOperation CREATE_ISSUE_OPERATION = new ScreenableIssueOperation(0L, "create");

    public static final ScreenableIssueOperation EDIT_ISSUE_OPERATION = new ScreenableIssueOperation(1L, "edit");

    public static final ScreenableIssueOperation VIEW_ISSUE_OPERATION = new ScreenableIssueOperation(2L, "view");

    private IssueOperations()
    {
    }
}
