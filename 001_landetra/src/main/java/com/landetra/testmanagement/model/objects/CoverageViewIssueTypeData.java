/*
 * Selects the issue types for a coverage column as a list of Jira issue type beans, together with
 * a flag that asks for all issue types.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.fields.rest.json.beans.IssueTypeJsonBean;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)

public class CoverageViewIssueTypeData {
    @XmlElement
    public List<IssueTypeJsonBean> types;
    @XmlElement
    public boolean useAllIssueTypes;
}
