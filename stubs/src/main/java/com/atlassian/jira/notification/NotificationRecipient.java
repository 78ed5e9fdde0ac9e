// Stand-in for the host's notification recipient, written from this project's calls.
package com.atlassian.jira.notification;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;

import standin.HostContainer;

/**
 * A user who gets a notification: the user's e-mail address, and whether the user takes mail as
 * HTML (the default) or as text (the user preference MAIL_FORMAT_PREFERENCE set to "text").
 */
public class NotificationRecipient
{
    /** The user preference for the mail format: "html" or "text". */
    public static final String MAIL_FORMAT_PREFERENCE = "user.notifications.mimetype";

    private final ApplicationUser user;

    public NotificationRecipient(ApplicationUser user)
    {
        this.user = user;
    }

    public String getEmail()
    {
        return user.getEmailAddress();
    }

    public boolean isHtml()
    {
        UserPreferencesManager preferencesManager = HostContainer.get(UserPreferencesManager.class);
        if (preferencesManager == null)
        {
            return true;
        }
        ExtendedPreferences preferences = preferencesManager.getExtendedPreferences(user);
        String format = preferences == null ? null : preferences.getString(MAIL_FORMAT_PREFERENCE);
        return !"text".equalsIgnoreCase(format);
    }
}
