/*
 * Maps the RSTest table, with one row per test result within a summary. Each row is linked by
 * numeric ids to its project, plan and summary root, and by both id and key to an issue. It stores
 * the name, description, position, failure message, numeric state, folders text, finish time and
 * executor. RSStep rows carry the same ProjectId, PlanId and RootId columns.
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
@Table("RSTest")
public interface ResultSummaryTest extends Entity {
    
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

    @Accessor("RootId")
    long getSummary();

    @Indexed
    @Mutator("RootId")
    void setSummary(long pId);

    @Accessor("Name")
    String getName();

    @Mutator("Name")
    void setName(String value);
    
    @AoSanitizer.Sanitize
    @Accessor("Description")
    @StringLength(StringLength.UNLIMITED)
    String getDescription();

    @Mutator("Description")
    void setDescription(String value);

    @Accessor("IssueId")
    long getIssueId();

    /**
     * IssueId and IssueKey are both indexed, so results can be looked up by either the numeric
     * issue id or its key.
     */
    @Indexed
    @Mutator("IssueId")
    void setIssueId(long value);
    
    @Accessor("IssueKey")
    String getIssueKey();

    @Indexed
    @Mutator("IssueKey")
    void setIssueKey(String value);

    @Accessor("TestPosition")
    long getPosition();

    @Mutator("TestPosition")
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
    @Accessor("Folders")
    @StringLength(StringLength.UNLIMITED)
    String getFolders();

    @Mutator("Folders")
    void setFolders(String value);
    
    /**
     * The column name DFinised is used as written. Getter and setter must name it identically, or
     * they would address different columns.
     */
    @Accessor("DFinised")
    Date getFinished();

    @Mutator("DFinised")
    @Indexed
    void setFinished(Date time);

    @Accessor("ExecutedBy")
    String getExecutedBy();

    @Mutator("ExecutedBy")
    void setExecutedBy(String username);
}
