// Stand-in for the host's locale manager, written from this project's calls.
package standin.core;

import java.util.Locale;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.user.ApplicationUser;

/** The user's locale (the preference user.locale, e.g. "de_DE"), else the host's: English. */
public class HostLocaleManager implements LocaleManager
{
    public static final String LOCALE_PREFERENCE = "user.locale";

    private final HostStore store;

    public HostLocaleManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public Locale getLocaleFor(ApplicationUser user)
    {
        Object preference = store.getUserPreferences(user).get(LOCALE_PREFERENCE);
        if (preference == null || preference.toString().isEmpty())
        {
            return Locale.ENGLISH;
        }
        return Locale.forLanguageTag(preference.toString().replace('_', '-'));
    }
}
