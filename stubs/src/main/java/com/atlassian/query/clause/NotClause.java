// Stand-in for the host's NOT clause, written from this project's calls.
package com.atlassian.query.clause;

import java.util.List;

public class NotClause implements Clause
{
    private final Clause subClause;

    /**
     * Null is accepted here; the real class rejects it.
     */
    public NotClause(Clause subClause)
    {
        this.subClause = subClause;
    }

    public Clause getSubClause()
    {
        return subClause;
    }

    @Override
    public List<Clause> getClauses()
    {
        return List.of(subClause);
    }

    @Override
    public String toString()
    {
        return subClause instanceof TerminalClause ? "NOT " + subClause : "NOT (" + subClause + ")";
    }
}
