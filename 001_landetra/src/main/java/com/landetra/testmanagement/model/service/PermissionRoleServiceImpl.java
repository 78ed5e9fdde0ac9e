/*
 * Stores role-to-group assignments as PermissionRole rows in ActiveObjects, each holding a role's
 * integer value and a group name. getGroupsForRoles turns rows into Jira Group objects for the
 * access checks. The add, get and remove methods manage single assignments by role and group name,
 * and add and remove look up the existing row first.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.landetra.testmanagement.model.ao.PermissionRole;
import com.landetra.testmanagement.model.enums.RoleEnum.Role;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.QueryHelper;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class PermissionRoleServiceImpl implements PermissionRoleService {

    private final GroupManager _groupManager;
    private final ActiveObjects ao;

    public PermissionRoleServiceImpl(GroupManager groupManager, ActiveObjects ao) {
        this._groupManager = groupManager;
        this.ao = ao;
    }

    @Override
    public List<PermissionRole> getAllPermissionRoles() {
        return AoSanitizer.sanitize(Lists.newArrayList(ao.find(PermissionRole.class, Query.select())));
    }

    /**
     * Deletes every assignment for the group, whatever its role; a null group throws.
     */
    @Override
    public void removePermissionRoles(String group) {
        if (group == null) {
            throw new InvalidParameterException("role");
        }

        List<PermissionRole> permissionRoleList = getPermissionRoles(group);
        if (permissionRoleList != null) {
            for (PermissionRole permissionRole : permissionRoleList) {
                ao.delete(permissionRole);
            }
        }
    }

    @Override
    public Collection<Group> getGroupsForRole(Role role) {
        if (role == null) {
            throw new InvalidParameterException("role");
        }

        return getGroupsForRoles(Lists.newArrayList(role));
    }

    /**
     * Queries the rows whose ROLE is in the given list, then resolves their group names through
     * GroupManager. A group assigned to several roles appears once, and names of groups that no
     * longer exist in Jira are dropped.
     */
    @Override
    public Collection<Group> getGroupsForRoles(List<Role> roles) {
        if (roles == null){
            throw new InvalidParameterException("roles");
        }

        List<Integer> roleIds = new ArrayList<>();
        for (Role role : roles) {
            roleIds.add(role.getValue());
        }

        // Returning early avoids issuing ROLE IN () for an empty list, which is not valid SQL.
        if (roleIds.isEmpty()) {
            return new ArrayList<Group>();
        }

        // Two roles, for example, give the placeholder string "?, ?" and the condition ROLE IN (?,
        // ?), with the role values bound in list order.
        String placeholderString = Joiner.on(", ").join(Iterables.transform(roleIds, Functions.constant("?")));
        Object[] roleIdsValues = Iterables.toArray(roleIds, Object.class);

        final List<PermissionRole> permissionRoleList = new ArrayList<>();
        ao.stream(PermissionRole.class, QueryHelper.select(PermissionRole.class).where("ROLE IN ("+placeholderString+")", roleIdsValues), new EntityStreamCallback<PermissionRole, Integer>() {
            @Override
            public void onRowRead(PermissionRole permissionRole) {
                permissionRoleList.add(permissionRole);
            }
        });

        // Keyed by group name, so the existence check and the lookup run once per name.
        Map<String, Group> groups = new HashMap<>();
        for (PermissionRole permissionRole : permissionRoleList) {
            if (!groups.containsKey(permissionRole.getGroup()) && _groupManager.groupExists(permissionRole.getGroup())) {
                groups.put(permissionRole.getGroup(), _groupManager.getGroup(permissionRole.getGroup()));
            }
        }

        return groups.values();
    }

    /**
     * Looks up a single assignment by role value and exact group name, returning only the first
     * matching row. The role must not be null because getValue is called on it directly.
     */
    @Override
    public PermissionRole getPermissionRole(Role role, String group) {
        PermissionRole[] list = ao.find(PermissionRole.class, Query.select().where("ROLE = ? AND GROUP = ?", role.getValue(), group));

        if (list.length > 0) {
            return AoSanitizer.sanitize(list[0]);
        }

        return null;
    }

    @Override
    public List<PermissionRole> getPermissionRoles(String group) {
        return AoSanitizer.sanitize(Lists.newArrayList(ao.find(PermissionRole.class, Query.select().where("GROUP = ?", group))));
    }

    /**
     * An existing pair is returned as is, so repeated adds never create duplicate rows. New rows
     * are stored with project id 0.
     */
    @Override
    public PermissionRole addPermissionRole(Role role, String group) {
        if (role == null) {
            throw new InvalidParameterException("role");
        }

        if (group == null) {
            throw new InvalidParameterException("group");
        }

        PermissionRole check = getPermissionRole(role, group);
        if (check != null) {
            return AoSanitizer.sanitize(check);
        }

        PermissionRole permissionRole = ao.create(PermissionRole.class);

        permissionRole.setGroup(group);
        permissionRole.setRole(role.getValue());
        permissionRole.setProjectId(0L);
        permissionRole.save();

        return AoSanitizer.sanitize(permissionRole);
    }

    /**
     * Returns the deleted row, or null when the pair was not assigned.
     */
    @Override
    public PermissionRole removePermissionRole(Role role, String group) {
        if (group == null) {
            throw new InvalidParameterException("role");
        }

        if (role == null) {
            throw new InvalidParameterException("role");
        }

        PermissionRole permissionRole = getPermissionRole(role, group);
        if (permissionRole != null) {
            ao.delete(permissionRole);
        }

        return AoSanitizer.sanitize(permissionRole);
    }
}
