// Stand-in for the host's error collection, written from this project's calls.
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The errors of a validation: messages per field, general messages and the reasons behind them.
 */
public interface ErrorCollection
{
    void addError(String field, String message);

    void addErrorMessage(String message);

    void addReason(Reason reason);

    boolean hasAnyErrors();

    Map<String, String> getErrors();

    Collection<String> getErrorMessages();

    Set<Reason> getReasons();

    enum Reason
    {
        NOT_FOUND,
        FORBIDDEN,
        VALIDATION_FAILED
    }
}
