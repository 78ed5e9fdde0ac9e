// Stand-in for the host's issue label, written from this project's calls.
package com.atlassian.jira.issue.label;

import java.util.Objects;

public class Label
{
    private final Long id;

    private final Long issueId;

    private final String label;

    public Label(Long id, Long issueId, String label)
    {
        this.id = id;
        this.issueId = issueId;
        this.label = label;
    }

    public Long getId()
    {
        return id;
    }

    public Long getIssueId()
    {
        return issueId;
    }

    public String getLabel()
    {
        return label;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Label && Objects.equals(label, ((Label) other).label);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(label);
    }

    @Override
    public String toString()
    {
        return label;
    }
}
