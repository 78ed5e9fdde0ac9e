// Stand-in for the host's EMPTY operand, written from this project's calls.
package com.atlassian.query.operand;

public final class EmptyOperand implements Operand
{
    public static final EmptyOperand EMPTY = new EmptyOperand();

    private EmptyOperand()
    {
    }

    @Override
    public String getDisplayString()
    {
        return "EMPTY";
    }

    @Override
    public String toString()
    {
        return getDisplayString();
    }
}
