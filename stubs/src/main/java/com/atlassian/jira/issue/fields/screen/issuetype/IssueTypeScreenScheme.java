// Stand-in for the host's issue type screen scheme, written from this project's calls.
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.issuetype.IssueType;

/**
 * A project's screen schemes by issue type.
 */
public interface IssueTypeScreenScheme
{
    /**
     * The screen scheme that issues of the type use.
     */
    FieldScreenScheme getEffectiveFieldScreenScheme(IssueType issueType);
}
