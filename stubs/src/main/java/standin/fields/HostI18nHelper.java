// Stand-in for the host's i18n helper, written from this project's calls.
package standin.fields;

import com.atlassian.jira.util.I18nHelper;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the plug-in's i18n bundle (i18n/testmanagement.properties on the classpath). Each text is
 * a MessageFormat pattern that the arguments fill; a key that the bundle lacks is its own text.
 */
public class HostI18nHelper implements I18nHelper
{
    /** The base name of the plug-in's bundle, as its descriptor names it. */
    public static final String BUNDLE_BASE_NAME = "i18n.testmanagement";

    private final Locale locale;

    private final ResourceBundle bundle;

    /**
     * The helper in the host's default locale.
     */
    public HostI18nHelper()
    {
        this(Locale.getDefault());
    }

    HostI18nHelper(Locale locale)
    {
        this.locale = locale;
        this.bundle = loadBundle(locale);
    }

    private static ResourceBundle loadBundle(Locale locale)
    {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        for (ClassLoader loader : new ClassLoader[] { contextLoader, HostI18nHelper.class.getClassLoader() })
        {
            if (loader == null)
            {
                continue;
            }
            try
            {
                return ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale, loader);
            }
            catch (MissingResourceException e)
            {
                // Not on this loader's classpath: try the next loader.
            }
        }
        return null;
    }

    @Override
    public String getText(String key)
    {
        return format(key, new Object[0]);
    }

    @Override
    public String getText(String key, String value1)
    {
        return format(key, new Object[] { value1 });
    }

    @Override
    public String getText(String key, String value1, String value2)
    {
        return format(key, new Object[] { value1, value2 });
    }

    @Override
    public String getText(String key, Object parameters)
    {
        Object[] arguments;
        if (parameters instanceof Object[])
        {
            arguments = (Object[]) parameters;
        }
        else if (parameters instanceof Collection)
        {
            arguments = ((Collection<?>) parameters).toArray();
        }
        else
        {
            arguments = new Object[] { parameters };
        }
        return format(key, arguments);
    }

    @Override
    public boolean isKeyDefined(String key)
    {
        return key != null && bundle != null && bundle.containsKey(key);
    }

    private String format(String key, Object[] arguments)
    {
        if (!isKeyDefined(key))
        {
            return key;
        }
        String pattern = bundle.getString(key);
        try
        {
            return new MessageFormat(pattern, locale).format(arguments);
        }
        catch (IllegalArgumentException e)
        {
            // Not a valid pattern: the text as the bundle has it.
            return pattern;
        }
    }
}
