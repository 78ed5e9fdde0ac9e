/*
 * Active Objects entity for the CoveragePersFilter table: a named filter stored per project and
 * per user key, with the filter and its added fields kept as unlimited-length text. Name and
 * NameLC are capped at 450 characters, and NameLC has no @Accessor, so its column name comes from
 * the method name.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("CoveragePersFilter")
public interface CoveragePersonalFilter extends Entity
{
    @Accessor("Name")
    @StringLength(450)
    String getName();

    @StringLength(450)
    @Mutator("Name")
    void setName(String name);

    @StringLength(450)
    String getNameLC();

    @StringLength(450)
    void setNameLC(String nameLC);

    @Accessor("ProjectId")
    long getProjectId();

    @Mutator("ProjectId")
    void setProjectId(long projectId);

    @Accessor("UserKey")
    String getUserKey();

    @Mutator("UserKey")
    void setUserKey(String userKey);

    /**
     * The filter is stored as a plain string, and its JSON shape is not checked here.
     */
    String getFilterJsonObject();

    @StringLength(StringLength.UNLIMITED)
    void setFilterJsonObject(String filterJsonObject);

    String getAddedFields();

    @StringLength(StringLength.UNLIMITED)
    void setAddedFields(String addedFields);



}
