// Stand-in for the host's issue link bean builder, written from this project's calls.
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;

import java.net.URI;

import standin.fields.HostUrls;

/**
 * Builds the short issue references that issue links show.
 */
public class IssueLinkBeanBuilder
{
    private final JiraBaseUrls jiraBaseUrls;

    public IssueLinkBeanBuilder(JiraBaseUrls jiraBaseUrls)
    {
        this.jiraBaseUrls = jiraBaseUrls;
    }

    /**
     * The reference with the issue's id, key, self link, summary, status, type and priority.
     */
    public IssueRefJsonBean createIssueRefJsonBean(Issue issue)
    {
        Status status = issue.getStatus();
        StatusJsonBean statusBean = status == null ? null
                : new StatusJsonBean(jiraBaseUrls.restApi2BaseUrl() + "status/" + status.getId(),
                        status.getStatusCategory() == null ? null : status.getStatusCategory().getColorName(),
                        status.getDescription(), HostUrls.absolute(jiraBaseUrls, status.getIconUrl()), status.getName(),
                        status.getId());
        IssueType issueType = issue.getIssueType();
        IssueTypeJsonBean issueTypeBean = IssueTypeJsonBean.shortBean(issueType, jiraBaseUrls);
        Priority priority = issue.getPriority();
        PriorityJsonBean priorityBean = null;
        if (priority != null)
        {
            priorityBean = new PriorityJsonBean();
            priorityBean.setSelf(jiraBaseUrls.restApi2BaseUrl() + "priority/" + priority.getId());
            priorityBean.setId(priority.getId());
            priorityBean.setName(priority.getName());
            priorityBean.setDescription(priority.getDescription());
            priorityBean.setIconUrl(HostUrls.absolute(jiraBaseUrls, priority.getIconUrl()));
            priorityBean.setStatusColor(priority.getStatusColor());
        }
        return new IssueRefJsonBean()
                .id(String.valueOf(issue.getId()))
                .key(issue.getKey())
                .self(URI.create(jiraBaseUrls.restApi2BaseUrl() + "issue/" + issue.getId()))
                .fields(new IssueRefJsonBean.Fields(issue.getSummary(), statusBean, issueTypeBean, priorityBean));
    }
}
