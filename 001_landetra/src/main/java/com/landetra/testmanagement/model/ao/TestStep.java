/*
 * Maps the TestStep table. Each row attaches a step to an issue by numeric id and stores its name,
 * NameLC, description, expected result and position. IssueId and StepPosition are indexed, so an
 * issue's steps can be found and ordered through an index.
 */
package com.landetra.testmanagement.model.ao;

import com.landetra.testmanagement.util.AoSanitizer;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("TestStep")
public interface TestStep extends Entity {
    @Accessor("IssueId")
    long getIssueId();

    @Indexed
    @Mutator("IssueId")
    void setIssueId(long issueId);

    @Accessor("Name")
    String getName();

    @Mutator("Name")
    void setName(String name);

    String getNameLC();

    void setNameLC(String nameLC);

    @AoSanitizer.Sanitize
    @Accessor("Description")
    @StringLength(StringLength.UNLIMITED)
    String getDescription();

    @Mutator("Description")
    void setDescription(String description);

    @AoSanitizer.Sanitize
    @Accessor("ExpectedResult")
    @StringLength(StringLength.UNLIMITED)
    String getExpectedResult();

    @Mutator("ExpectedResult")
    void setExpectedResult(String expectedResult);

    @Accessor("StepPosition")
    long getStepPosition();

    @Indexed
    @Mutator("StepPosition")
    void setStepPosition(long stepPosition);
}
