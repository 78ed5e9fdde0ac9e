// Stand-in for the host's application properties, written from this project's calls.
package standin.core;

import java.util.Map;

import com.atlassian.jira.config.properties.ApplicationProperties;

/** The stored strings and texts, over the host's defaults for the keys that the project reads. */
public class HostApplicationProperties implements ApplicationProperties
{
    /** The host's defaults: a 10 MB upload limit, 1000 search results, the host's version. */
    public static final Map<String, String> DEFAULTS = Map.of(
        "webwork.multipart.maxSize", "10485760",
        "jira.search.views.default.max", "1000",
        "jira.version", "9.12.0");

    private final HostStore store;

    public HostApplicationProperties(HostStore store)
    {
        this.store = store;
    }

    @Override
    public String getString(String key)
    {
        if (HostStore.BASE_URL_PROPERTY.equals(key))
        {
            return store.getBaseUrl();
        }
        return store.getApplicationProperty(key);
    }

    @Override
    public void setString(String key, String value)
    {
        store.setApplicationProperty(key, value);
    }

    @Override
    public String getText(String key)
    {
        return store.getApplicationText(key);
    }

    @Override
    public void setText(String key, String value)
    {
        store.setApplicationText(key, value);
    }

    @Override
    public String getDefaultBackedString(String key)
    {
        String value = getString(key);
        return value == null ? DEFAULTS.get(key) : value;
    }
}
