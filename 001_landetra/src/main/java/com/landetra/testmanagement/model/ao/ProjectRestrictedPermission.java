/*
 * Active Objects entity for the ProjectRestPer table, storing a primitive boolean IsRestricted
 * flag for each long project id.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("ProjectRestPer")
public interface ProjectRestrictedPermission extends Entity
{
    @Accessor("ProjectId")
    long getProjectId();

    @Mutator("ProjectId")
    void setProjectId(long projectId);

    @Accessor("IsRestricted")
    boolean getIsRestricted();

    @Mutator("IsRestricted")
    void setIsRestricted(boolean isRestricted);
}
