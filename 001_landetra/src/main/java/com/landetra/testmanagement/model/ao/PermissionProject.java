/*
 * Active Objects entity for the PermissionProject table with a single long Project column.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("PermissionProject")
public interface PermissionProject extends Entity
{
    long getProject();

    void setProject(long projectId);
}
