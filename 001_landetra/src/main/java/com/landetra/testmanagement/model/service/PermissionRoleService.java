/*
 * Declares how roles from RoleEnum are bound to group names, and how those bindings are queried
 * and changed. The ActiveObjects Transactional annotation runs each method in a transaction.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.crowd.embedded.api.Group;
import com.landetra.testmanagement.model.ao.PermissionRole;
import com.landetra.testmanagement.model.enums.RoleEnum.Role;

import java.util.Collection;
import java.util.List;

@Transactional
public interface PermissionRoleService {
    Collection<Group> getGroupsForRole(Role role);

    /**
     * Returns the groups assigned to any role in the list.
     */
    Collection<Group> getGroupsForRoles(List<Role> role);

    List<PermissionRole> getAllPermissionRoles();

    PermissionRole getPermissionRole(Role role, String group);

    List<PermissionRole> getPermissionRoles(String group);

    PermissionRole addPermissionRole(Role role, String group);

    PermissionRole removePermissionRole(Role role, String group);

    void removePermissionRoles(String group);
}
