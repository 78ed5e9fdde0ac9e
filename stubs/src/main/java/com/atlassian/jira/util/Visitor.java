// Stand-in for the host's visitor, written from this project's calls.
package com.atlassian.jira.util;

/**
 * Called once for each element of a walk.
 */
public interface Visitor<T>
{
    void visit(T element);
}
