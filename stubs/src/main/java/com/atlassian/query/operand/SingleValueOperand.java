// Stand-in for the host's single-value operand, written from this project's calls.
package com.atlassian.query.operand;

import standin.search.JqlText;

/**
 * One value: a text (as it was written, quoted or not) or a number.
 */
public class SingleValueOperand implements Operand
{
    private final String stringValue;
    private final Long longValue;

    public SingleValueOperand(String stringValue)
    {
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public SingleValueOperand(Long longValue)
    {
        this.stringValue = null;
        this.longValue = longValue;
    }

    public String getStringValue()
    {
        return stringValue;
    }

    public Long getLongValue()
    {
        return longValue;
    }

    @Override
    public String getDisplayString()
    {
        return longValue != null ? longValue.toString() : JqlText.quoteIfNeeded(stringValue);
    }

    @Override
    public String toString()
    {
        return getDisplayString();
    }
}
