/*
 * Describes the source of a coverage column's data: a JQL string, a Jira FilterBean, the link
 * types and issue types to use, and two execution settings, a flag and a number.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.rest.v2.search.FilterBean;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)

public class CoverageViewColumnSourceData {
    @XmlElement
    public String jql;
    @XmlElement
    public FilterBean filter;
    @XmlElement
    public CoverageViewLinkTypeData linkTypes;
    @XmlElement
    public CoverageViewIssueTypeData issueTypes;
    @XmlElement
    public boolean showExecutions;

    @XmlElement
    public long executions;

}
