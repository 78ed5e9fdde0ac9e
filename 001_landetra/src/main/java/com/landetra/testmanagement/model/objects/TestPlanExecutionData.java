/*
 * A full view of one test plan run: its project, its dates, its assignee, its components and
 * versions, its plan, its summary status, and its tests. Most fields are public and are assigned
 * directly. Only planId is private and needs its accessor. The summary state is carried both as
 * the status enum and as the boolean flags. Nothing here ties the flags to the enum, so callers
 * must fill both.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.fields.rest.json.beans.ComponentJsonBean;
import com.landetra.testmanagement.util.EnumConstants;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestPlanExecutionData {

    @XmlElement
    public long id;
    @XmlElement
    public ProjectData project;
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    /**
     * The dates are strings. Any formatting happens before they are assigned here.
     */
    @XmlElement
    public String createDate;
    @XmlElement
    public String startDate;
    @XmlElement
    public String completeDate;
    @XmlElement
    public UserData assignee;
    @XmlElement
    public List<ComponentJsonBean> components;
    @XmlElement
    public List<VersionData> fixVersions;
    @XmlElement
    public TestPlanData plan;
    @XmlElement
    public EnumConstants.SummaryState status;
    /**
     * tests holds every test of the run. test holds a single one. Both can be filled, and neither
     * is derived from the other.
     */
    @XmlElement
    public List<TestPlanTestExecutionData> tests;
    @XmlElement
    public TestPlanTestExecutionData test;

    @XmlElement
    public String stateString;

    @XmlElement
    public String assigneeUrl;
    @XmlElement
    public boolean canRun;
    @XmlElement
    public boolean deleted;
    /**
     * These flags match the ones ResultDataStatistics.assignSummaryState sets from a SummaryState.
     * That includes aborted for a running plan that was deleted.
     */
    @XmlElement
    public boolean failed;
    @XmlElement
    public boolean passed;
    @XmlElement
    public boolean notrun;
    @XmlElement
    public boolean running;
    @XmlElement
    public boolean aborted;
    /**
     * isNotRun is a field separate from notrun, and each has to be set on its own.
     */
    @XmlElement
    public boolean isNotRun;
    /**
     * planId is the one private field, so callers reach it only through getPlanId and setPlanId.
     */
    @XmlElement
    private long planId;
    public String getStateString() {
        return stateString;
    }

    public void setStateString(String stateString) {
        this.stateString = stateString;
    }

    public String getAssigneeUrl() {
        return assigneeUrl;
    }

    public void setAssigneeUrl(String assigneeUrl) {
        this.assigneeUrl = assigneeUrl;
    }

    public boolean isCanRun() {
        return canRun;
    }

    public void setCanRun(boolean canRun) {
        this.canRun = canRun;
    }

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

}
