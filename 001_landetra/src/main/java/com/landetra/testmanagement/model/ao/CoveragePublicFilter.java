/*
 * Active Objects entity for the CoveragePubFilter table, with the same columns as
 * CoveragePersonalFilter except UserKey, so a row is linked only to a project.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("CoveragePubFilter")
public interface CoveragePublicFilter extends Entity
{
    @Accessor("Name")
    @StringLength(450)
    String getName();
    @Mutator("Name")
    @StringLength(450)
    void setName(String name);
    @StringLength(450)
    String getNameLC();
    @StringLength(450)
    void setNameLC(String nameLC);
    @Accessor("ProjectId")
    long getProjectId();
    @Mutator("ProjectId")
    void setProjectId(long projectId);
    String getFilterJsonObject();
    @StringLength(StringLength.UNLIMITED)
    void setFilterJsonObject(String filterJsonObject);
    String getAddedFields();
    @StringLength(StringLength.UNLIMITED)
    void setAddedFields(String addedFields);

}
