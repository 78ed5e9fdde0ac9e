// Stand-in for the host's base class of plug-in JQL functions, written from this project's calls.
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.jql.function.JqlFunction;

public abstract class AbstractJqlFunction implements JqlFunction
{
}
