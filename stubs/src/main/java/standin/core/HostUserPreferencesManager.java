// Stand-in for the host's user preferences manager, written from this project's calls.
package standin.core;

import java.util.Map;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;

/** The user's stored preferences, over the host's defaults for the keys that the project reads. */
public class HostUserPreferencesManager implements UserPreferencesManager
{
    /** The host's defaults: notify users of their own changes, 50 issues per page. */
    public static final Map<String, Object> DEFAULTS = Map.of(
        "user.notify.own.changes", Boolean.TRUE,
        "user.issues.per.page", 50L);

    private final HostStore store;

    public HostUserPreferencesManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public ExtendedPreferences getExtendedPreferences(ApplicationUser user)
    {
        return new HostExtendedPreferences(store.getUserPreferences(user), DEFAULTS);
    }
}
