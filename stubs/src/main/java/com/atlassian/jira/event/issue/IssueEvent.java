// Stand-in for the host's issue event, written from this project's calls.
package com.atlassian.jira.event.issue;

import java.util.Date;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Unlike the host's IssueEvent, this carries no comment, worklog, change log or params.
 */
public class IssueEvent
{
    private final Issue issue;

    private final ApplicationUser user;

    private final Long eventTypeId;

    private final Date time = new Date();

    public IssueEvent(Issue issue, ApplicationUser user, Long eventTypeId)
    {
        this.issue = issue;
        this.user = user;
        this.eventTypeId = eventTypeId;
    }

    public Issue getIssue()
    {
        return issue;
    }

    public ApplicationUser getUser()
    {
        return user;
    }

    public Long getEventTypeId()
    {
        return eventTypeId;
    }

    public Date getTime()
    {
        return time;
    }
}
