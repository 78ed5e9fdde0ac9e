// Stand-in for the host's function-call operand, written from this project's calls.
package com.atlassian.query.operand;

import java.util.List;
import java.util.stream.Collectors;

import standin.search.JqlText;

public class FunctionOperand implements Operand
{
    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, List<String> args)
    {
        this.name = name;
        this.args = List.copyOf(args);
    }

    public String getName()
    {
        return name;
    }

    public List<String> getArgs()
    {
        return args;
    }

    @Override
    public String getDisplayString()
    {
        return args.stream().map(JqlText::quoteIfNeeded).collect(Collectors.joining(", ", name + "(", ")"));
    }

    @Override
    public String toString()
    {
        return getDisplayString();
    }
}
