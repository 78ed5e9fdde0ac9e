// Stand-in for the host's issue link type, written from this project's calls.
package com.atlassian.jira.issue.link;

public interface IssueLinkType
{
    Long getId();

    String getName();

    String getInward();

    String getOutward();

    String getStyle();

    boolean isSubTaskLinkType();
}
