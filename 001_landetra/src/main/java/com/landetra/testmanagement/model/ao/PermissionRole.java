/*
 * Active Objects entity for the PermissionRole table, joining an int role, a long project id and a
 * group name in one row.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("PermissionRole")
public interface PermissionRole extends Entity
{
    int getRole();

    void setRole(int roleId);

    long getProjectId();

    void setProjectId(long projectId);

    String getGroup();

    void setGroup(String group);
}
