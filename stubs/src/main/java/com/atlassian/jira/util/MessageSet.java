// Stand-in for the host's message set, written from this project's calls.
package com.atlassian.jira.util;

import java.util.Set;

/**
 * The error messages of a validation, such as a query function's.
 */
public interface MessageSet
{
    void addErrorMessage(String message);

    boolean hasAnyErrors();

    Set<String> getErrorMessages();
}
