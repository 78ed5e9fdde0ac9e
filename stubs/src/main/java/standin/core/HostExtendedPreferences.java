// Stand-in for the host's user preferences, written from this project's calls.
package standin.core;

import java.util.Map;

import com.atlassian.jira.user.preferences.ExtendedPreferences;

/** A user's stored preferences over the host's defaults. */
public class HostExtendedPreferences implements ExtendedPreferences
{
    private final Map<String, Object> stored;

    private final Map<String, Object> defaults;

    public HostExtendedPreferences(Map<String, Object> stored, Map<String, Object> defaults)
    {
        this.stored = stored;
        this.defaults = defaults;
    }

    private Object value(String key)
    {
        Object value = stored.get(key);
        return value == null ? defaults.get(key) : value;
    }

    @Override
    public boolean getBoolean(String key)
    {
        Object value = value(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    @Override
    public long getLong(String key)
    {
        Object value = value(key);
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        return value == null ? 0L : Long.parseLong(value.toString().trim());
    }

    @Override
    public String getString(String key)
    {
        Object value = value(key);
        return value == null ? null : value.toString();
    }
}
