// Stand-in for the host's service outcome, written from this project's calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

public interface ServiceOutcome<T>
{
    T getReturnedValue();

    ErrorCollection getErrorCollection();

    boolean isValid();
}
