/*
 * Maps the RSParam table, where each row ties a key, identifier and value to a project, plan,
 * summary root and test by their numeric ids.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("RSParam")
public interface ResultSummaryParameter extends Entity {
    @Accessor("ProjectId")
    long getProjectId();

    @Mutator("ProjectId")
    void setProjectId(long pId);

    @Accessor("PlanId")
    long getPlanId();

    @Mutator("PlanId")
    void setTestPlanId(long pId);

    @Accessor("RootId")
    long getSummary();

    @Mutator("RootId")
    void setSummary(long pId);

    @Accessor("TestId")
    long getTest();

    @Mutator("TestId")
    void setTest(long pId);

    /**
     * The Key, Identifier and ParamValue columns are named explicitly, so getters and setters stay
     * paired whatever their method names.
     */
    @Accessor("Key")
    String getKey();

    @Mutator("Key")
    void setKey(String key);
    
    @Accessor("Identifier")
    String getIdentifier();

    @Mutator("Identifier")
    void setIdentifier(String identifier);
    
    @Accessor("ParamValue")
    String getValue();

    @Mutator("ParamValue")
    void setValue(String value);
}
