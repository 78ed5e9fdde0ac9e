// Stand-in for the host's event types, written from this project's calls.
package com.atlassian.jira.event.type;

public final class EventType
{
    public static final Long ISSUE_CREATED_ID = 1L;

    public static final Long ISSUE_DELETED_ID = 8L;

    private EventType()
    {
    }
}
