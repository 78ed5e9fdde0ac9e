/*
 * One test within a plan run: who executed it, the linked issue, its folder path, its steps, its
 * parameters, its state, its attachments and its completion. The fields are public. The accessors
 * below cover only canrun, executor, issue and planId.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.fields.rest.json.beans.AttachmentJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueRefJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.UserJsonBean;
import com.landetra.testmanagement.util.EnumConstants;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestPlanTestExecutionData {

    @XmlElement
    public long id;
    @XmlElement
    public UserJsonBean executor;
    @XmlElement
    public IssueRefJsonBean issue;
    /**
     * path is a plain string. Its layout is decided by whoever fills it.
     */
    @XmlElement
    public String path;
    @XmlElement
    public List<TestStepData> steps;
    @XmlElement
    public List<ParameterData> parameters;
    /**
     * status is the TestState enum. testResult is a separate free text, and the two are set
     * independently.
     */
    @XmlElement
    public EnumConstants.TestState status;
    @XmlElement
    public String testResult;
    @XmlElement
    public List<AttachmentJsonBean> attachments;
    /**
     * completeDate is a string, like the dates in TestPlanExecutionData.
     */
    @XmlElement
    public String completeDate;
    /**
     * planId links this entry back to its plan by id and not by reference.
     */
    @XmlElement
    public long planId;
    /**
     * The field is spelled canrun, with a lower-case r. Its accessors are isCanrun and setCanrun,
     * which differ from the isCanRun naming in TestPlanExecutionData.
     */
    @XmlElement
    public boolean canrun;
    /**
     * isNotRun has no accessor, so it is read and written directly.
     */
    @XmlElement
    public boolean isNotRun;

    //bool that determines executability of the test
    public boolean isCanrun() {
        return canrun;
    }

    public void setCanrun(boolean canrun) {
        this.canrun = canrun;
    }

    public UserJsonBean getExecutor() {
        return executor;
    }

    public void setExecutor(UserJsonBean executor) {
        this.executor = executor;
    }

    public IssueRefJsonBean getIssue() {
        return issue;
    }

    public void setIssue(IssueRefJsonBean issue) {
        this.issue = issue;
    }

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

}
