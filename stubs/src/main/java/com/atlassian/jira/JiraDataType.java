// Stand-in for the host's data type (what a search function's values stand for), written from this project's calls.
package com.atlassian.jira;

import java.util.Collection;

public interface JiraDataType
{
    Collection<String> asStrings();
}
