// Stand-in for the host's AND clause, written from this project's calls.
package com.atlassian.query.clause;

import java.util.List;
import java.util.stream.Collectors;

public class AndClause implements Clause
{
    private final List<Clause> clauses;

    /**
     * Accepts no clauses, giving empty text; the real class throws.
     */
    public AndClause(Clause... clauses)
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
        return clauses.stream()
                .map(clause -> clause instanceof OrClause ? "(" + clause + ")" : clause.toString())
                .collect(Collectors.joining(" AND "));
    }
}
