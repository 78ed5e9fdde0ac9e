// Stand-in for the host's not-found exception, written from this project's calls.
package com.atlassian.jira.exception;

public class NotFoundException extends RuntimeException
{
    public NotFoundException(String message)
    {
        super(message);
    }
}
