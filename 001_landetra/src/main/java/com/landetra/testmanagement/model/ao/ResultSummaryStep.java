/*
 * Maps the RSStep table, with one row per executed step. Each row is linked by numeric ids to its
 * project, plan, summary root and test. It stores the step's name, description, expected result,
 * failure message, numeric state, position, run time and executor. The four id columns and the
 * position are indexed, so lookups by any of them can use a database index.
 */
package com.landetra.testmanagement.model.ao;

import com.landetra.testmanagement.util.AoSanitizer;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("RSStep")
public interface ResultSummaryStep extends Entity {
    
    @Accessor("ProjectId")
    long getProjectId();

    @Indexed
    @Mutator("ProjectId")
    void setProjectId(long pId);

    @Accessor("PlanId")
    long getPlanId();

    @Indexed
    @Mutator("PlanId")
    void setTestPlanId(long pId);

    /**
     * RootId is exposed as getSummary and written by setSummary, linking the step to its summary
     * root.
     */
    @Accessor("RootId")
    long getSummary();

    @Indexed
    @Mutator("RootId")
    void setSummary(long pId);

    @Accessor("TestId")
    long getTest();

    @Indexed
    @Mutator("TestId")
    void setTest(long pId);

    @Accessor("Name")
    String getName();

    @Mutator("Name")
    void setName(String value);
    
    /**
     * The description, failure message and expected result getters carry the Sanitize marker and
     * are unlimited-length text columns.
     */
    @AoSanitizer.Sanitize
    @Accessor("Description")
    @StringLength(StringLength.UNLIMITED)
    String getDescription();

    @Mutator("Description")
    void setDescription(String value);

    @Accessor("StepPosition")
    long getPosition();

    @Mutator("StepPosition")
    @Indexed
    void setPosition(long value);
    
    @AoSanitizer.Sanitize
    @Accessor("FailureMsg")
    @StringLength(StringLength.UNLIMITED)
    String getFailureMessage();

    @Mutator("FailureMsg")
    void setFailureMessage(String value);
    
    @Accessor("TestState")
    long getState();

    @Mutator("TestState")
    void setState(long value);
    
    @AoSanitizer.Sanitize
    @Accessor("ExpectedResult")
    @StringLength(StringLength.UNLIMITED)
    String getExpectedResult();

    @Mutator("ExpectedResult")
    void setExpectedResult(String value);

    /**
     * The run time is kept in column DRun as a java.util.Date, with the executor's username beside
     * it.
     */
    @Accessor("DRun")
    Date getRun();

    @Mutator("DRun")
    void setRun(Date time);

    @Accessor("ExecutedBy")
    String getExecutedBy();

    @Mutator("ExecutedBy")
    void setExecutedBy(String username);
}
