/*
 * Active Objects entity for the RSConfig table, linking a named configuration with an
 * unlimited-length description to a project, a plan and a summary through long columns.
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
@Table("RSConfig")
public interface ResultSummaryConfiguration extends Entity
{
    @Accessor("ProjectId")
    long getProjectId();
    @Mutator("ProjectId")
    void setProjectId(long projectId);
    @Accessor("PlanId")
    long getPlanId();
    @Mutator("PlanId")
    void setTestPlanId(long testPlanId);

    /**
     * getSummary and setSummary use the RootId column, so queries filter on RootId; PlanId
     * likewise pairs getPlanId with setTestPlanId.
     */
    @Accessor("RootId")
    long getSummary();
    @Mutator("RootId")
    void setSummary(long summary);

    @Accessor("Name")
    String getName();
    @Mutator("Name")
    void setName(String name);

    @AoSanitizer.Sanitize
    @Accessor("Description")
    @StringLength(StringLength.UNLIMITED)
    String getDescription();
    @Mutator("Description")
    void setDescription(String description);

}
