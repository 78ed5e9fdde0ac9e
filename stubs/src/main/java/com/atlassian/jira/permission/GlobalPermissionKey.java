// Stand-in for the host's global permission key, written from this project's calls.
package com.atlassian.jira.permission;

import java.util.Objects;

/**
 * Only three global permission keys here; the host's class has more, such as BULK_CHANGE.
 */
public final class GlobalPermissionKey
{
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");

    public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey("SYSTEM_ADMIN");

    public static final GlobalPermissionKey CREATE_SHARED_OBJECTS = new GlobalPermissionKey("CREATE_SHARED_OBJECTS");

    private final String key;

    private GlobalPermissionKey(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof GlobalPermissionKey && Objects.equals(key, ((GlobalPermissionKey) other).key);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(key);
    }

    @Override
    public String toString()
    {
        return key;
    }
}
