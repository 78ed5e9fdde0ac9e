// Stand-in for the host's date-time style, written from this project's calls.
package com.atlassian.jira.datetime;

/**
 * How a date-time formatter writes its dates.
 */
public enum DateTimeStyle
{
    /** Date, time and offset, e.g. 2024-03-05T14:30:00+01:00. */
    ISO_8601_DATE_TIME,

    /** Date and time for display, e.g. 05/Mar/24 2:30 PM. */
    COMPLETE
}
