/*
 * Active Objects entity for the RSConfigAttr table, one named attribute per row, linked by long
 * columns to a project, a plan, a summary (column RootId) and a configuration (column
 * ConfigurationId).
 */
package com.landetra.testmanagement.model.ao;

import com.landetra.testmanagement.util.AoSanitizer;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("RSConfigAttr")
public interface ResultSummaryConfigurationAttribute extends Entity
{
    @Accessor("ProjectId")
    long getProjectId();
    @Mutator("ProjectId")
    void setProjectId(long projectId);
    @Accessor("PlanId")
    long getPlanId();
    @Mutator("PlanId")
    void setTestPlanId(long testPlanId);

    @Accessor("RootId")
    long getSummary();
    @Mutator("RootId")
    void setSummary(long summary);

    @Accessor("ConfigurationId")
    long getConfiguration();
    @Mutator("ConfigurationId")
    void setConfiguration(long configuration);

    @Accessor("Name")
    String getName();
    @Mutator("Name")
    void setName(String name);

    /**
     * Here the Sanitize marker and the unlimited length are on the mutator, while the accessor
     * below, bound to the same AttributeValues column, carries no such annotations.
     */
    @AoSanitizer.Sanitize
    @Mutator("AttributeValues")
    @StringLength(StringLength.UNLIMITED)
    void setAttributeValues(String attributeValues);

    @Accessor("AttributeValues")
    String getAttributeValues();
}
