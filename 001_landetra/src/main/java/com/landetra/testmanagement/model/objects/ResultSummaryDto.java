/*
 * A bean that describes one test plan run for list views in XML or JSON. The fields are private
 * and are reached through getters and setters. The setters are plain assignments, except
 * setDateFinished, which also derives the formatted executed text. The plan's state is held three
 * ways: the raw state string, the isDeleted and isNotRun booleans, and the stateString and
 * stateStringTitle display strings. Nothing here keeps these in step with each other.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.fields.rest.json.beans.ComponentJsonBean;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model object, which is used to create XMl or JSON structure of the result file
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultSummaryDto {
    @XmlElement
    private long prj;
    @XmlElement
    private long planId;
    @XmlElement
    private String name;
    @XmlElement
    private String description;
    /**
     * state is a raw string. It is independent of stateString and stateStringTitle, which are set
     * through their own setters.
     */
    @XmlElement
    private String state;
    @XmlElement
    private Date dateCreated;
    @XmlElement
    private Date dateStarted;
    @XmlElement
    private Date dateFinished;
    @XmlElement
    private String assignee;

    @XmlElement
    private long testProjectId;

    @XmlElement
    private List<ComponentJsonBean> components;

    @XmlElement
    private List<VersionData> fixVersions;

    @XmlElement
    private boolean isDeleted;
    @XmlElement
    private boolean isNotRun;
    /**
     * executed has no setter. It changes only through setDateFinished, which keeps it matching
     * dateFinished.
     */
    @XmlElement
    private String executed;
    @XmlElement
    private String prjUrl;
    @XmlElement
    private String assigneeUrl;
    /**
     * id is stored as an int, even though getId returns long and setId accepts only int. Values
     * above the int range cannot be stored.
     */
    @XmlElement
    private int id;
    @XmlElement
    private boolean canRun;
    @XmlElement
    private String stateString;
    @XmlElement
    private String stateStringTitle;

    public long getPrj() {
        return prj;
    }

    public void setPrj(long prj) {
        this.prj = prj;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateStarted() {
        return dateStarted;
    }

    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    public Date getDateFinished() {
        return dateFinished;
    }

    /**
     * A null argument is ignored. Both dateFinished and executed keep their previous values, so a
     * finish date cannot be cleared through this setter.
     */
    public void setDateFinished(Date dateFinished) {
        if (dateFinished != null) {
            // A new formatter is created on each call, so no formatter is shared between threads.
            // It formats with the default time zone and a 24-hour clock. For example, a finish at
            // 9:05:03 in the evening gives the time part "21:05:03".
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.executed = fmt.format(dateFinished);
            this.dateFinished = dateFinished;
        }
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public long getTestProjectId() {
        return testProjectId;
    }

    public void setTestProjectId(long testProjectId) {
        this.testProjectId = testProjectId;
    }

    public List<ComponentJsonBean> getComponents() {
        return components;
    }

    public void setComponents(List<ComponentJsonBean> components) {
        this.components = components;
    }

    public List<VersionData> getFixVersions() {
        return fixVersions;
    }

    public void setFixVersions(List<VersionData> fixVersions) {
        this.fixVersions = fixVersions;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public boolean isNotRun() {
        return isNotRun;
    }

    public void setNotRun(boolean notRun) {
        isNotRun = notRun;
    }

    /**
     * Returns the text derived in setDateFinished, or null if no non-null finish date was ever
     * set.
     */
    public String getExecuted() {
        return executed;
    }
    public String getPrjUrl() {
        return prjUrl;
    }

    public void setPrjUrl(String prjUrl) {
        this.prjUrl = prjUrl;
    }

    public String getAssigneeUrl() {
        return assigneeUrl;
    }

    public void setAssigneeUrl(String assigneeUrl) {
        this.assigneeUrl = assigneeUrl;
    }

    /**
     * Widens the stored int to long. A value set as 42 through setId is read back as 42L.
     */
    public long getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public boolean isCanRun() {
        return canRun;
    }

    public void setCanRun(boolean canRun) {
        this.canRun = canRun;
    }

    public String getStateString() { return stateString; }

    public void setStateString(String stateString) { this.stateString = stateString; }

    public String getStateStringTitle() {
        return stateStringTitle;
    }

    public void setStateStringTitle(String stateStringTitle) {
        this.stateStringTitle = stateStringTitle;
    }
}
