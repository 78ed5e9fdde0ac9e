// Stand-in for the host's issue link manager, written from this project's calls.
package com.atlassian.jira.issue.link;

import java.util.List;

import com.atlassian.jira.user.ApplicationUser;

public interface IssueLinkManager
{
    void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, ApplicationUser remoteUser);

    void removeIssueLink(IssueLink issueLink, ApplicationUser remoteUser);

    IssueLink getIssueLink(Long issueLinkId);

    List<IssueLink> getInwardLinks(Long issueId);

    List<IssueLink> getOutwardLinks(Long issueId);
}
