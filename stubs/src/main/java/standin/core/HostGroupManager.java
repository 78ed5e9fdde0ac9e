// Stand-in for the host's group manager, written from this project's calls.
package standin.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

public class HostGroupManager implements GroupManager
{
    private final HostStore store;

    public HostGroupManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public Collection<Group> getAllGroups()
    {
        return store.getGroups();
    }

    @Override
    public Group getGroup(String groupName)
    {
        return store.getGroup(groupName);
    }

    @Override
    public boolean groupExists(String groupName)
    {
        return store.getGroup(groupName) != null;
    }

    @Override
    public Collection<Group> getGroupsForUser(String userName)
    {
        ApplicationUser user = store.getUserByName(userName);
        if (user == null)
        {
            return Collections.emptyList();
        }
        Collection<Group> groups = new ArrayList<>();
        for (String groupName : store.getGroupNamesOf(user))
        {
            Group group = store.getGroup(groupName);
            if (group != null)
            {
                groups.add(group);
            }
        }
        return groups;
    }
}
