// Stand-in for the host's data types, written from this project's calls.
package com.atlassian.jira;

import java.util.List;

public final class JiraDataTypes
{
    public static final JiraDataType ISSUE = () -> List.of("issue");

    private JiraDataTypes()
    {
    }
}
