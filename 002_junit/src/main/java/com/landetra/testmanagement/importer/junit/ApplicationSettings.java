/*
 * Carries every setting of an import run. Spring Boot binds it from top-level properties, such as
 * command-line options like --project=KEY, because no prefix is given. Because of @Validated, a
 * null in any @NotNull field stops startup with that field's message before the runner executes.
 * The two boolean flags are not meant as input: the application's startup check overwrites them
 * from plan and xmlPlanNameAttrName, and other components can then read them from this shared
 * bean. toString feeds the plan-argument error report.
 */
package com.landetra.testmanagement.importer.junit;

import javax.validation.constraints.NotNull;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@ConfigurationProperties
@Validated
public class ApplicationSettings
{
    /**
     * Name of the plan. Either this or xmlPlanNameAttrName must be non-blank, and that rule is
     * checked at run time rather than by an annotation.
     */
    private String plan;

    /**
     * True when plan is non-blank; the application's startup check sets it.
     */
    private boolean planSet;

    private String xmlPlanNameAttrName;

    /**
     * True when xmlPlanNameAttrName is non-blank; it is set alongside planSet.
     */
    private boolean xmlPlanAttrSet;

    @NotNull(message = "Missing project key.")
    private String project;

    @NotNull(message = "Missing jira instance url.")
    private String url;

    @NotNull(message = "Missing user name.")
    private String user;

    @NotNull(message = "Missing password.")
    private String pw;

    @NotNull(message = "Missing path to junit results xml file.")
    private String xmlFilePath;

    @NotNull(message = "Missing name of attribute containing the JIRA issue key in the results xml file.")
    private String xmlIssueKeyAttrName;

    @NotNull(message = "Missing execution name.")
    private String execution;

    /**
     * Any non-blank value makes the run only test the connection instead of importing; a blank
     * value counts as unset.
     */
    private String testMode;

    /**
     * Optional; FileUtil returns no stylesheet when this is blank or does not name an existing
     * regular file.
     */
    private String resultXsltPath;

    public String getPlan()
    {
        return plan;
    }

    public boolean isPlanSet()
    {
        return planSet;
    }

    public String getXmlPlanNameAttrName()
    {
        return xmlPlanNameAttrName;
    }

    public boolean isXmlPlanAttrSet()
    {
        return xmlPlanAttrSet;
    }

    public String getProject()
    {
        return project;
    }

    public String getUrl()
    {
        return url;
    }

    public String getUser()
    {
        return user;
    }

    public String getPw()
    {
        return pw;
    }

    public String getXmlFilePath()
    {
        return xmlFilePath;
    }

    public String getXmlIssueKeyAttrName()
    {
        return xmlIssueKeyAttrName;
    }

    public String getExecution()
    {
        return execution;
    }

    public String getTestMode()
    {
        return testMode;
    }

    public void setPlan(String plan)
    {
        this.plan = plan;
    }

    public void setPlanSet(boolean planSet)
    {
        this.planSet = planSet;
    }

    public void setXmlPlanNameAttrName(String xmlPlanNameAttrName)
    {
        this.xmlPlanNameAttrName = xmlPlanNameAttrName;
    }

    public void setXmlPlanAttrSet(boolean xmlPlanAttrSet)
    {
        this.xmlPlanAttrSet = xmlPlanAttrSet;
    }

    public void setProject(String project)
    {
        this.project = project;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setPw(String pw)
    {
        this.pw = pw;
    }

    public void setXmlFilePath(String xmlFilePath)
    {
        this.xmlFilePath = xmlFilePath;
    }

    public void setXmlIssueKeyAttrName(String xmlIssueKeyAttrName)
    {
        this.xmlIssueKeyAttrName = xmlIssueKeyAttrName;
    }

    public void setExecution(String execution)
    {
        this.execution = execution;
    }

    public void setTestMode(String testMode)
    {
        this.testMode = testMode;
    }

    public String getResultXsltPath()
    {
        return resultXsltPath;
    }

    public void setResultXsltPath(String resultXsltPath)
    {
        this.resultXsltPath = resultXsltPath;
    }

    /**
     * Unset strings print as 'null'. The password shows '****' whenever it is non-null, even when
     * empty, so its length and content never appear.
     */
    @Override
    public String toString()
    {
        // the password is masked because this text ends up in the log
        return "ApplicationSettings{" +
                "plan='" + plan + '\'' +
                ", planSet=" + planSet +
                ", xmlPlanNameAttrName='" + xmlPlanNameAttrName + '\'' +
                ", xmlPlanAttrSet=" + xmlPlanAttrSet +
                ", project='" + project + '\'' +
                ", url='" + url + '\'' +
                ", user='" + user + '\'' +
                ", pw='" + (pw == null ? null : "****") + '\'' +
                ", xmlFilePath='" + xmlFilePath + '\'' +
                ", xmlIssueKeyAttrName='" + xmlIssueKeyAttrName + '\'' +
                ", execution='" + execution + '\'' +
                ", testMode='" + testMode + '\'' +
                ", resultXsltPath='" + resultXsltPath + '\'' +
                '}';
    }
}
