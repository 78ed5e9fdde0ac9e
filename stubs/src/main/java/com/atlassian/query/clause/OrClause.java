// Stand-in for the host's OR clause, written from this project's calls.
package com.atlassian.query.clause;

import java.util.List;
import java.util.stream.Collectors;

public class OrClause implements Clause
{
    private final List<Clause> clauses;

    public OrClause(Clause... clauses)
    {
        this.clauses = List.of(clauses);
    }

    @Override
    public List<Clause> getClauses()
    {
        return clauses;
    }

    @Override
    public String toString()
    {
        return clauses.stream().map(Clause::toString).collect(Collectors.joining(" OR "));
    }
}
