/*
 * Describes one issue placed in a folder: its id, its position, a Jira issue reference, and the
 * test steps and test parameters attached to it.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.fields.rest.json.beans.IssueRefJsonBean;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)

public class FolderIssueData {
    @XmlElement
    public Integer id;
    @XmlElement
    public Long position;
    @XmlElement
    public IssueRefJsonBean data;
    @XmlElement
    public List<TestStepData> testSteps;
    @XmlElement
    public List<ParameterData> testParameters;
}
