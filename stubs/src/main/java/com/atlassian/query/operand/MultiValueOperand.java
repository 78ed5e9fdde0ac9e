// Stand-in for the host's list operand, written from this project's calls.
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class MultiValueOperand implements Operand
{
    private final List<Operand> values;

    /**
     * Empty values are accepted here, giving "()"; the real class throws for an empty list.
     */
    public MultiValueOperand(String... values)
    {
        this.values = Arrays.stream(values).map(SingleValueOperand::new).collect(Collectors.toUnmodifiableList());
    }

    public MultiValueOperand(List<Long> values)
    {
        List<Operand> operands = new ArrayList<>();
        for (Long value : values)
        {
            operands.add(new SingleValueOperand(value));
        }
        this.values = List.copyOf(operands);
    }

    public MultiValueOperand(Operand... values)
    {
        this.values = List.of(values);
    }

    public List<Operand> getValues()
    {
        return values;
    }

    @Override
    public String getDisplayString()
    {
        return values.stream().map(Operand::getDisplayString).collect(Collectors.joining(", ", "(", ")"));
    }

    @Override
    public String toString()
    {
        return getDisplayString();
    }
}
