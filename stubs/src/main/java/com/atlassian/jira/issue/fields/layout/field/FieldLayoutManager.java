// Stand-in for the host's field layout manager, written from this project's calls.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;

/**
 * Gives the field layout that applies to an issue: which fields it has and how their texts render.
 */
public interface FieldLayoutManager
{
    FieldLayout getFieldLayout(Issue issue);
}
