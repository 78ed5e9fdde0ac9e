// Stand-in for the host's clause operand, written from this project's calls.
package com.atlassian.query.operand;

public interface Operand
{
    /**
     * The operand as it is written in JQL.
     */
    String getDisplayString();
}
