// Stand-in for the host's JQL parser, written from this project's calls.
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

public interface JqlQueryParser
{
    Query parseQuery(String jqlQuery) throws JqlParseException;
}
