// Stand-in for the host's user preferences, written from this project's calls.
package com.atlassian.jira.user.preferences;

public interface ExtendedPreferences
{
    boolean getBoolean(String key);

    long getLong(String key);

    String getString(String key);
}
