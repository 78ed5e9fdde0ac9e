// Stand-in for the host's listener, written from this project's calls.
package com.atlassian.jira.event;

import java.util.Map;

public interface JiraListener
{
    void init(Map<String, String> params);

    String[] getAcceptedParams();

    boolean isInternal();

    boolean isUnique();

    String getDescription();
}
