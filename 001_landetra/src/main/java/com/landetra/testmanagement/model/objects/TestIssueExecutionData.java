/*
 * One test plan run viewed from a single test. It combines the plan's identity and metadata with
 * one TestPlanTestExecutionData entry, for output as XML or JSON.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.fields.rest.json.beans.ComponentJsonBean;
import com.landetra.testmanagement.util.EnumConstants;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TestIssueExecutionData {

    @XmlElement
    public long id;
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    @XmlElement
    public UserData assignee;
    @XmlElement
    public ProjectData project;
    @XmlElement
    public List<ComponentJsonBean> components;
    @XmlElement
    public List<VersionData> fixVersions;
    @XmlElement
    public List<ParameterInlineData> parameters;
    /**
     * The three dates are plain strings. Their format is set wherever they are filled in, not
     * here.
     */
    @XmlElement
    public String createDate;
    @XmlElement
    public String completeDate;
    @XmlElement
    public String startDate;
    @XmlElement
    public TestPlanData plan;
    /**
     * status uses SummaryState, the same enum that ResultDataStatistics.assignSummaryState turns
     * into boolean flags.
     */
    @XmlElement
    public EnumConstants.SummaryState status;
    /**
     * A single test, unlike TestPlanExecutionData, which also carries a full test list.
     */
    @XmlElement
    public TestPlanTestExecutionData test;

}
