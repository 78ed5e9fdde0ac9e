// Stand-in for the host's date-time formatter, written from this project's calls.
package com.atlassian.jira.datetime;

import java.util.Date;

/**
 * Formats dates in a style, in the host's time zone.
 */
public interface DateTimeFormatter
{
    /**
     * The formatter for the user of the current request.
     */
    DateTimeFormatter forLoggedInUser();

    DateTimeFormatter withStyle(DateTimeStyle style);

    String format(Date date);
}
