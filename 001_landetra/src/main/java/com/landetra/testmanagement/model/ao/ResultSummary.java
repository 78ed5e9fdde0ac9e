/*
 * Active Objects entity for the RSRoot table: one result summary per row, with project, plan,
 * name, unlimited-length description, state, created, started and finished dates, assignee, test
 * project, components, fix versions and a Deleted flag. ProjectId, PlanId, DFinised, TestProjectId
 * and Deleted are indexed through their mutators, so filtering on those columns can use an index.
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
@Table("RSRoot")
public interface ResultSummary extends Entity {
    @Accessor("ProjectId")
    long getProjectId();

    @Indexed
    @Mutator("ProjectId")
    void setProjectId(long projectId);

    /**
     * getPlanId and setTestPlanId share the PlanId column, so a value written through one is read
     * back through the other.
     */
    @Accessor("PlanId")
    long getPlanId();

    @Indexed
    @Mutator("PlanId")
    void setTestPlanId(long testPlanId);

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

    @Accessor("TestState")
    long getState();

    @Mutator("TestState")
    void setState(long testState);

    @Accessor("DCreated")
    Date getCreated();

    @Mutator("DCreated")
    void setCreated(Date dCreated);

    @Accessor("DStarted")
    Date getStarted();

    @Mutator("DStarted")
    void setStarted(Date dStarted);

    /**
     * Queries on the finished date must use the column name DFinised.
     */
    @Accessor("DFinised")
    Date getFinished();

    @Indexed
    @Mutator("DFinised")
    void setFinished(Date dFinished);

    @Accessor("Assignee")
    String getAssignee();

    @Mutator("Assignee")
    void setAssignee(String assignee);

    @Accessor("TestProjectId")
    long getTestProjectId();

    @Indexed
    @Mutator("TestProjectId")
    void setTestProjectId(long testProjectId);

    /**
     * Components and fix versions are each stored in a single string column, and their getters
     * carry the Sanitize marker.
     */
    @AoSanitizer.Sanitize
    @Accessor("TestComponents")
    String getTestComponents();

    @Mutator("TestComponents")
    void setTestComponents(String testComponents);

    @AoSanitizer.Sanitize
    @Accessor("TestFixVersions")
    String getTestFixVersions();

    @Mutator("TestFixVersions")
    void setTestFixVersions(String testFixVersions);

    @Accessor("Deleted")
    boolean getDeleted();

    @Indexed
    @Mutator("Deleted")
    void setDeleted(boolean isDeleted);
}
