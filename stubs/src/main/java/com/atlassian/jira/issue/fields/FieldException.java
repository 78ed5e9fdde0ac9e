// Stand-in for the host's field exception, written from this project's calls.
package com.atlassian.jira.issue.fields;

public class FieldException extends Exception
{
    public FieldException(String message)
    {
        super(message);
    }
}
