// Stand-in for the host's user preferences manager, written from this project's calls.
package com.atlassian.jira.user.preferences;

import com.atlassian.jira.user.ApplicationUser;

public interface UserPreferencesManager
{
    ExtendedPreferences getExtendedPreferences(ApplicationUser user);
}
