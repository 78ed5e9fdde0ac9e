// Stand-in for the host's user search parameters, written from this project's calls.
package com.atlassian.jira.bc.user.search;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import com.atlassian.jira.user.UserFilter;

public final class UserSearchParams
{
    private final boolean allowEmptyQuery;

    private final boolean canMatchEmail;

    private final boolean includeInactive;

    private final boolean ignorePermissionCheck;

    private final boolean sorted;

    private final UserFilter userFilter;

    private final Set<Long> projectIds;

    private UserSearchParams(Builder builder)
    {
        this.allowEmptyQuery = builder.allowEmptyQuery;
        this.canMatchEmail = builder.canMatchEmail;
        this.includeInactive = builder.includeInactive;
        this.ignorePermissionCheck = builder.ignorePermissionCheck;
        this.sorted = builder.sorted;
        this.userFilter = builder.userFilter;
        this.projectIds = builder.projectIds;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public boolean allowEmptyQuery()
    {
        return allowEmptyQuery;
    }

    public boolean canMatchEmail()
    {
        return canMatchEmail;
    }

    public boolean includeInactive()
    {
        return includeInactive;
    }

    public boolean ignorePermissionCheck()
    {
        return ignorePermissionCheck;
    }

    public boolean isSorted()
    {
        return sorted;
    }

    public UserFilter getUserFilter()
    {
        return userFilter;
    }

    public Set<Long> getProjectIds()
    {
        return projectIds;
    }

    /**
     * This builder has no includeActive setting, unlike the host's builder, where it defaults to
     * true and can be set false to leave active users out.
     */
    public static final class Builder
    {
        private boolean allowEmptyQuery;

        private boolean canMatchEmail;

        private boolean includeInactive;

        private boolean ignorePermissionCheck;

        private boolean sorted;

        private UserFilter userFilter;

        private Set<Long> projectIds;

        private Builder()
        {
        }

        public Builder allowEmptyQuery(boolean allowEmptyQuery)
        {
            this.allowEmptyQuery = allowEmptyQuery;
            return this;
        }

        public Builder canMatchEmail(boolean canMatchEmail)
        {
            this.canMatchEmail = canMatchEmail;
            return this;
        }

        public Builder includeInactive(boolean includeInactive)
        {
            this.includeInactive = includeInactive;
            return this;
        }

        public Builder ignorePermissionCheck(boolean ignorePermissionCheck)
        {
            this.ignorePermissionCheck = ignorePermissionCheck;
            return this;
        }

        public Builder sorted(boolean sorted)
        {
            this.sorted = sorted;
            return this;
        }

        public Builder filter(UserFilter userFilter)
        {
            this.userFilter = userFilter;
            return this;
        }

        public Builder filterByProjectIds(Set<Long> projectIds)
        {
            this.projectIds = projectIds == null ? null : Collections.unmodifiableSet(new TreeSet<>(projectIds));
            return this;
        }

        public UserSearchParams build()
        {
            return new UserSearchParams(this);
        }
    }
}
