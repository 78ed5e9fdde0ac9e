// Stand-in for the host's locale manager, written from this project's calls.
package com.atlassian.jira.config;

import java.util.Locale;

import com.atlassian.jira.user.ApplicationUser;

public interface LocaleManager
{
    Locale getLocaleFor(ApplicationUser user);
}
