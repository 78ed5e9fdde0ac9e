/*
 * Active Objects entity holding two flags typed as boxed Boolean, so each getter may return null,
 * unlike the primitive boolean used in other entities.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("PermissionSettings")
public interface PermissionSettings extends Entity
{
    Boolean getLimitUserAccess();

    void setLimitUserAccess(Boolean isLimitedUserAccess);

    Boolean getProjectVisibility();

    void setProjectVisibility(Boolean isProjectVisibility);
}
