/*
 * Extends the basic email data with the assigned user, the execution name and the plan name. It
 * uses the same "result" root, so the marshalled document holds the inherited baseUrl and
 * instanceName along with these three elements. The copying constructor takes its base values from
 * a BasicEmail. assignedUser stays null until it is set.
 */
package com.landetra.testmanagement.model.objects.emailtemplate.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
/**
 * Data for email generation test assignment notification email.
 */
public class TestAssignmentNotificationEmail extends BasicEmail {

    @XmlElement
    private EmailUser assignedUser;

    @XmlElement
    private String executionName;

    @XmlElement
    private String planName;

    public TestAssignmentNotificationEmail(BasicEmail basicEmail)
    {
        super(basicEmail.getBaseUrl(), basicEmail.getInstanceName());
        // While this is null, JAXB by default leaves the assignedUser element out of the document,
        // so the template sees no user data.
        assignedUser = null;
        executionName = "";
        planName = "";
    }

    public TestAssignmentNotificationEmail()
    {
        assignedUser = null;
        executionName = "";
        planName = "";
    }

    public EmailUser getAssignedUser() {
        return assignedUser;
    }

    public void setAssignedUser(EmailUser assignedUser) {
        this.assignedUser = assignedUser;
    }

    public String getExecutionName() {
        return executionName;
    }

    public void setExecutionName(String executionName) {
        this.executionName = executionName;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }
}
