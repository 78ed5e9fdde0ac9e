// Stand-in for the host's issue factory, written from this project's calls.
package com.atlassian.jira.issue;

import org.apache.lucene.document.Document;

public interface IssueFactory
{
    /** A new issue, not yet stored. */
    MutableIssue getIssue();

    /** The stored issue that an index document stands for. */
    Issue getIssue(Document issueDocument);
}
