// Stand-in for the host's time zone info, written from this project's calls.
package com.atlassian.jira.timezone;

import java.util.TimeZone;

public interface TimeZoneInfo
{
    TimeZone toTimeZone();
}
