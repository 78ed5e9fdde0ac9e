// Stand-in for the host's project permission key, written from this project's calls.
package com.atlassian.jira.permission;

import java.util.Objects;

public final class ProjectPermissionKey
{
    private final String key;

    public ProjectPermissionKey(String key)
    {
        this.key = key;
    }

    public String permissionKey()
    {
        return key;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ProjectPermissionKey && Objects.equals(key, ((ProjectPermissionKey) other).key);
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
