// Stand-in for the host's time zone service, written from this project's calls.
package com.atlassian.jira.timezone;

import com.atlassian.jira.bc.JiraServiceContext;

public interface TimeZoneService
{
    /**
     * The time zone that the user of the context sees dates in.
     */
    TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext serviceContext);
}
