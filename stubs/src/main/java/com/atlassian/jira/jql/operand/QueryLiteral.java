// Stand-in for the host's query literal (a value that a function operand stands for), written from this project's calls.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

public class QueryLiteral
{
    private final Operand sourceOperand;
    private final Long longValue;

    public QueryLiteral(Operand sourceOperand, Long longValue)
    {
        this.sourceOperand = sourceOperand;
        this.longValue = longValue;
    }

    public Long getLongValue()
    {
        return longValue;
    }

    @Override
    public String toString()
    {
        return sourceOperand.getDisplayString() + " -> " + longValue;
    }
}
