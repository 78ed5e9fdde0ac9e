package com.landetra.testmanagement.model.objects;

/**
 * One execution of an issue as the execution tab of the issue view lists it. status is "Passed",
 * "Failed" or "Skipped"; executed is the finish time as "yyyy-MM-dd HH:mm:ss", or null. The
 * assignee and project values stay null when they cannot be resolved.
 */
public class ExecutionObject {
    private long id;
    private String name;
    private long planId;
    private String assigneeName;
    private String assigneeUrl;
    private long projectId;
    private String projectName;
    private String projectUrl;
    private String status;
    private String executed;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public String getAssigneeName() {
        return assigneeName;
    }

    public void setAssigneeName(String assigneeName) {
        this.assigneeName = assigneeName;
    }

    public String getAssigneeUrl() {
        return assigneeUrl;
    }

    public void setAssigneeUrl(String assigneeUrl) {
        this.assigneeUrl = assigneeUrl;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectUrl() {
        return projectUrl;
    }

    public void setProjectUrl(String projectUrl) {
        this.projectUrl = projectUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExecuted() {
        return executed;
    }

    public void setExecuted(String executed) {
        this.executed = executed;
    }
}
