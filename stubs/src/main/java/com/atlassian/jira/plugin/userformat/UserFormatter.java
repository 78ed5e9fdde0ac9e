// Stand-in for the host's user formatter, written from this project's calls.
package com.atlassian.jira.plugin.userformat;

/**
 * Formats a user in one way (for example as a link to the user's profile).
 */
public interface UserFormatter
{
    /**
     * The user of the given key, formatted.
     *
     * @param id a name that the formatted HTML's element ids start with
     */
    String formatUserkey(String userKey, String id);
}
