// Stand-in for the host's issue operation that a screen is chosen for, written from this project's calls.
package com.atlassian.jira.issue.operation;

public final class ScreenableIssueOperation
{
    private final Long id;

    private final String name;

    public ScreenableIssueOperation(Long id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
