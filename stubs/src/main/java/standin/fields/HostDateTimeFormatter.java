// Stand-in for the host's date-time formatter, written from this project's calls.
package standin.fields;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;

import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates with java.time in the host's time zone (the zone the host runs in) and locale;
 * every user sees that zone.
 */
public class HostDateTimeFormatter implements DateTimeFormatter
{
    private static final String COMPLETE_PATTERN = "dd/MMM/yy h:mm a";

    private final DateTimeStyle style;

    public HostDateTimeFormatter()
    {
        this(DateTimeStyle.COMPLETE);
    }

    private HostDateTimeFormatter(DateTimeStyle style)
    {
        this.style = style;
    }

    @Override
    public DateTimeFormatter forLoggedInUser()
    {
        return this;
    }

    @Override
    public DateTimeFormatter withStyle(DateTimeStyle newStyle)
    {
        return new HostDateTimeFormatter(newStyle);
    }

    @Override
    public String format(Date date)
    {
        if (date == null)
        {
            return null;
        }
        java.time.format.DateTimeFormatter formatter = style == DateTimeStyle.ISO_8601_DATE_TIME
                ? java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME
                : java.time.format.DateTimeFormatter.ofPattern(COMPLETE_PATTERN, Locale.getDefault());
        return formatter.format(date.toInstant().atZone(ZoneId.systemDefault()).withNano(0));
    }
}
