// Stand-in for the host's query clause, written from this project's calls.
package com.atlassian.query.clause;

import java.util.List;

public interface Clause
{
    /**
     * The clauses directly below this one; empty for a terminal clause.
     */
    List<Clause> getClauses();
}
