// Stand-in for the host's time zone service, written from this project's calls.
package standin.fields;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;

import java.time.ZoneId;
import java.util.TimeZone;

/**
 * Every user sees dates in the host's time zone (the zone the host runs in).
 */
public class HostTimeZoneService implements TimeZoneService
{
    public HostTimeZoneService()
    {
    }

    @Override
    public TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext serviceContext)
    {
        ZoneId zone = ZoneId.systemDefault();
        return () -> TimeZone.getTimeZone(zone);
    }
}
