/*
 * Defines an ActiveObjects entity for the RSFilter table that holds one saved result-summary
 * filter. A row stores the owning user string and project id, free-text criteria for plan, issue
 * summary, execution, assignee, state, test project, components and fix versions, a from/to date
 * range, and two hide flags. Each getter/setter pair maps to one column named after its property.
 * @Preload makes ActiveObjects fetch all these columns whenever it loads a row.
 */
package com.landetra.testmanagement.model.ao;

import com.landetra.testmanagement.util.AoSanitizer;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("RSFilter")
public interface ResultSummaryFilter extends Entity {
    String getUser();

    void setUser(String user);

    long getProject();

    void setProject(long project);

    @AoSanitizer.Sanitize
    String getPlanName();

    /**
     * Unlimited length makes this criterion a text column of any size rather than a bounded
     * string; every criterion setter below uses the same setting.
     */
    @StringLength(StringLength.UNLIMITED)
    void setPlanName(String planName);

    @AoSanitizer.Sanitize
    String getIssueSummary();

    @StringLength(StringLength.UNLIMITED)
    void setIssueSummary(String issueSummary);

    @AoSanitizer.Sanitize
    String getExecutionName();

    @StringLength(StringLength.UNLIMITED)
    void setExecutionName(String executionName);

    @AoSanitizer.Sanitize
    String getAssignee();

    @StringLength(StringLength.UNLIMITED)
    void setAssignee(String assignee);

    @AoSanitizer.Sanitize
    String getState();

    @StringLength(StringLength.UNLIMITED)
    void setState(String state);

    @AoSanitizer.Sanitize
    String getTestProject();

    @StringLength(StringLength.UNLIMITED)
    void setTestProject(String testProject);

    @AoSanitizer.Sanitize
    String getTestComponents();

    @StringLength(StringLength.UNLIMITED)
    void setTestComponents(String testComponent);

    @AoSanitizer.Sanitize
    String getTestFixVersions();

    @StringLength(StringLength.UNLIMITED)
    void setTestFixVersions(String testFixVersion);

    Date getFromDate();

    void setFromDate(Date date);

    Date getToDate();

    void setToDate(Date date);

    boolean getHidePlans();

    void setHidePlans(boolean hide);

    boolean getHideSingles();

    void setHideSingles(boolean hide);
}
