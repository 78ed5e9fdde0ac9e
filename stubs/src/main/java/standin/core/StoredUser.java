// Stand-in for the host's stored user (application and directory user in one), written from this project's calls.
package standin.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

/**
 * A user of the data file: name, key, display name, e-mail, password, active flag and groups.
 */
public class StoredUser implements ApplicationUser
{
    private String name;

    private String key;

    private String displayName;

    private String emailAddress;

    private String password;

    private boolean active = true;

    private Set<String> groups = new LinkedHashSet<>();

    public StoredUser()
    {
    }

    public StoredUser(String name, String key, String displayName, String emailAddress, String password, boolean active, Set<String> groups)
    {
        this.name = name;
        this.key = key;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.password = password;
        this.active = active;
        this.groups = new LinkedHashSet<>(groups);
    }

    void completeAfterLoad()
    {
        if (key == null)
        {
            // Lower-cased name, so Alice gets key alice; in Jira a renamed user keeps its old key,
            // so name and key can differ there.
            key = name.toLowerCase(Locale.ROOT);
        }
        if (displayName == null)
        {
            displayName = name;
        }
        if (groups == null)
        {
            groups = new LinkedHashSet<>();
        }
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getUsername()
    {
        return name;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public String getEmailAddress()
    {
        return emailAddress;
    }

    @Override
    public boolean isActive()
    {
        return active;
    }

    /** The user as the directory holds it: a view of the same values, without the way back to this user. */
    @Override
    public User getDirectoryUser()
    {
        StoredUser user = this;
        // A new view each call, answering only name, display name, e-mail and active flag; the
        // Crowd user that Jira hands out also carries its directory id.
        return new User()
        {
            @Override
            public String getName()
            {
                return user.getName();
            }

            @Override
            public String getDisplayName()
            {
                return user.getDisplayName();
            }

            @Override
            public String getEmailAddress()
            {
                return user.getEmailAddress();
            }

            @Override
            public boolean isActive()
            {
                return user.isActive();
            }
        };
    }

    String getPassword()
    {
        return password;
    }

    /** The names of the user's groups. */
    public Set<String> getGroupNames()
    {
        return Collections.unmodifiableSet(groups);
    }

    public boolean isInGroup(String groupName)
    {
        return groupName != null && groups.stream().anyMatch(groupName::equalsIgnoreCase);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoredUser && Objects.equals(key, ((StoredUser) other).key);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(key);
    }

    @Override
    public String toString()
    {
        return name + "(" + key + ")";
    }
}
