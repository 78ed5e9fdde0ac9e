// Stand-in for the host's JQL syntax error, written from this project's calls.
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public JqlParseException(String message)
    {
        super(message);
    }
}
