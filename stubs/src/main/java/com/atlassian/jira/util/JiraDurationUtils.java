// Stand-in for the host's duration formatter, written from this project's calls.
package com.atlassian.jira.util;

import java.time.Duration;
import java.util.Locale;

/**
 * Formats time-tracking durations (in seconds) as days, hours and minutes, e.g. "1d 2h 30m".
 */
public class JiraDurationUtils
{
    public JiraDurationUtils()
    {
    }

    public String getFormattedDuration(Long seconds, Locale locale)
    {
        if (seconds == null)
        {
            return "";
        }
        Duration duration = Duration.ofSeconds(Math.abs(seconds));
        StringBuilder text = new StringBuilder();
        appendPart(text, duration.toDaysPart(), "d");
        appendPart(text, duration.toHoursPart(), "h");
        appendPart(text, duration.toMinutesPart(), "m");
        if (text.length() == 0)
        {
            appendPart(text, duration.toSecondsPart(), "s");
        }
        if (text.length() == 0)
        {
            text.append("0m");
        }
        return seconds < 0 ? "-" + text : text.toString();
    }

    private static void appendPart(StringBuilder text, long amount, String unit)
    {
        if (amount > 0)
        {
            if (text.length() > 0)
            {
                text.append(' ');
            }
            text.append(amount).append(unit);
        }
    }
}
