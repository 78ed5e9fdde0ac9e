// Stand-in for the host's search failure, written from this project's calls.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SearchException(String message)
    {
        super(message);
    }

    public SearchException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
