// Stand-in for the host's user filter (by project roles and groups), written from this project's calls.
package com.atlassian.jira.user;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class UserFilter
{
    private final boolean enabled;

    private final Set<Long> roleIds;

    private final Set<String> groups;

    public UserFilter(boolean enabled, Collection<Long> roleIds, Collection<String> groups)
    {
        this.enabled = enabled;
        this.roleIds = roleIds == null ? Collections.emptySet() : Collections.unmodifiableSet(new TreeSet<>(roleIds));
        this.groups = groups == null ? Collections.emptySet() : Collections.unmodifiableSet(new TreeSet<>(groups));
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public Set<Long> getRoleIds()
    {
        return roleIds;
    }

    public Set<String> getGroups()
    {
        return groups;
    }
}
