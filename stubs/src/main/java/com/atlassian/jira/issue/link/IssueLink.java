// Stand-in for the host's issue link, written from this project's calls.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

public interface IssueLink
{
    Long getId();

    Long getSourceId();

    Long getDestinationId();

    Issue getSourceObject();

    Issue getDestinationObject();

    Long getLinkTypeId();

    IssueLinkType getIssueLinkType();

    Long getSequence();
}
