// Stand-in for the host's i18n helper, written from this project's calls.
package com.atlassian.jira.util;

import java.util.Locale;

/**
 * Gives the texts of the plug-in's i18n bundle, with {0}-style arguments filled in.
 */
public interface I18nHelper
{
    String getText(String key);

    String getText(String key, String value1);

    String getText(String key, String value1, String value2);

    /**
     * The parameters are one argument, or an array or list of arguments.
     */
    String getText(String key, Object parameters);

    boolean isKeyDefined(String key);

    /**
     * Hands out the helper for a locale.
     */
    interface BeanFactory
    {
        I18nHelper getInstance(Locale locale);
    }
}
