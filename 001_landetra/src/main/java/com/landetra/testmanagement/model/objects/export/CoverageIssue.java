package com.landetra.testmanagement.model.objects.export;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// an issue of a coverage row, with the issues linked to it in the next column
@XmlRootElement(name = "issue")
@XmlAccessorType(XmlAccessType.FIELD)
public class CoverageIssue {
    @XmlElement
    private Long issueId;

    @XmlElement
    private String key;

    @XmlElement
    private String url;

    @XmlElement
    private String iconUrl;

    @XmlElement
    private String summary;

    @XmlElement
    private String issueType;

    @XmlElement
    private String status;

    @XmlElement
    private String statusUrl;

    @XmlElement
    private String priority;

    @XmlElement
    private String priorityUrl;

    /**
     * The top-level row number, counted from 0. Null, and so omitted, for an issue that is not in
     * the first column.
     */
    @XmlElement
    private Integer row;

    /**
     * The number of rows the issue spans; 0 for an issue without linked issues.
     */
    @XmlElement
    private int rowSpan;

    @XmlElement
    private int childCount;

    /**
     * The names of the links that lead from the previous column's issue to this one, each as its
     * own linkTypeName element.
     */
    @XmlElement(name = "linkTypeName")
    private ArrayList<String> linkTypeNames;

    @XmlElement
    private CoverageAdditionalIssueFields additionalFields;

    /**
     * Each execution is its own execution element.
     */
    @XmlElement(name = "execution")
    private ArrayList<CoverageExecutionData> executions = new ArrayList<>();

    @XmlElement
    private CoverageLinkedIssues linkedIssues;

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setPriorityUrl(String priorityUrl) {
        this.priorityUrl = priorityUrl;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public ArrayList<String> getLinkTypeNames() {
        return linkTypeNames;
    }

    public void setLinkTypeNames(ArrayList<String> linkTypeNames) {
        this.linkTypeNames = linkTypeNames;
    }

    public void setAdditionalFields(CoverageAdditionalIssueFields additionalFields) {
        this.additionalFields = additionalFields;
    }

    public ArrayList<CoverageExecutionData> getExecutions() {
        return executions;
    }

    public void setLinkedIssues(CoverageLinkedIssues linkedIssues) {
        this.linkedIssues = linkedIssues;
    }
}
