// Stand-in for the host's argument assertions, written from this project's calls.
package com.atlassian.jira.util.dbc;

public class Assertions
{
    private Assertions()
    {
    }

    /**
     * Returns the object, or throws when it is null; the name says what was missing.
     */
    public static <T> T notNull(String name, T object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException(name + " should not be null");
        }
        return object;
    }
}
