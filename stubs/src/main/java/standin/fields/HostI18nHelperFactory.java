// Stand-in for the host's i18n helper factory, written from this project's calls.
package standin.fields;

import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

/**
 * Hands out the i18n helper of the plug-in's bundle for a locale.
 */
public class HostI18nHelperFactory implements I18nHelper.BeanFactory
{
    public HostI18nHelperFactory()
    {
    }

    @Override
    public I18nHelper getInstance(Locale locale)
    {
        return new HostI18nHelper(locale == null ? Locale.getDefault() : locale);
    }
}
