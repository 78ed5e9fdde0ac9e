// Stand-in for the host's group manager, written from this project's calls.
package com.atlassian.jira.security.groups;

import java.util.Collection;

import com.atlassian.crowd.embedded.api.Group;

public interface GroupManager
{
    Collection<Group> getAllGroups();

    Group getGroup(String groupName);

    boolean groupExists(String groupName);

    Collection<Group> getGroupsForUser(String userName);
}
