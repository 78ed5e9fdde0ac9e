// Stand-in for the host's terminal clause implementation, written from this project's calls.
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.List;

import standin.search.JqlText;

public class TerminalClauseImpl implements TerminalClause
{
    private final String name;
    private final Operator operator;
    private final Operand operand;

    public TerminalClauseImpl(String name, Operator operator, String value)
    {
        this(name, operator, new SingleValueOperand(value));
    }

    public TerminalClauseImpl(String name, Operator operator, Operand operand)
    {
        this.name = name;
        this.operator = operator;
        this.operand = operand;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Operator getOperator()
    {
        return operator;
    }

    @Override
    public Operand getOperand()
    {
        return operand;
    }

    @Override
    public List<Clause> getClauses()
    {
        return List.of();
    }

    /**
     * Gives JQL text, leaving cf[n] names unquoted; the real class's text is wrapped in braces.
     */
    @Override
    public String toString()
    {
        String field = name.matches("(?i)cf\\[\\d+\\]") ? name : JqlText.quoteIfNeeded(name);
        return field + " " + operator.getDisplayString() + " " + operand.getDisplayString();
    }
}
