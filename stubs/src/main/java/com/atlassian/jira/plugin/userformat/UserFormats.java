// Stand-in for the host's user formats, written from this project's calls.
package com.atlassian.jira.plugin.userformat;

/**
 * Hands out the user formatter of a format type.
 */
public interface UserFormats
{
    /** The formatter of the type ("profileLink": a link to the user's profile), or null for an unknown type. */
    UserFormatter formatter(String type);
}
