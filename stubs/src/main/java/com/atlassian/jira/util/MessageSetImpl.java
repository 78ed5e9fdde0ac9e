// Stand-in for the host's message set implementation, written from this project's calls.
package com.atlassian.jira.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the messages in the order they were added, each once.
 */
public class MessageSetImpl implements MessageSet
{
    private final Set<String> errorMessages = new LinkedHashSet<>();

    public MessageSetImpl()
    {
    }

    @Override
    public void addErrorMessage(String message)
    {
        errorMessages.add(message);
    }

    @Override
    public boolean hasAnyErrors()
    {
        return !errorMessages.isEmpty();
    }

    @Override
    public Set<String> getErrorMessages()
    {
        return Collections.unmodifiableSet(errorMessages);
    }

    @Override
    public String toString()
    {
        return "errors " + errorMessages;
    }
}
