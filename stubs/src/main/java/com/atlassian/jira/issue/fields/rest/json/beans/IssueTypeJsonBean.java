// Stand-in for the host's issue type JSON bean, written from this project's calls.
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import standin.fields.HostUrls;

/**
 * An issue type as the REST API shows it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueTypeJsonBean
{
    private String self;

    private String id;

    private String description;

    private String iconUrl;

    private String name;

    private boolean subtask;

    private Long avatarId;

    /**
     * The bean with the issue type's self link and stored values; null for no issue type.
     */
    public static IssueTypeJsonBean shortBean(IssueType issueType, JiraBaseUrls urls)
    {
        if (issueType == null)
        {
            return null;
        }
        IssueTypeJsonBean bean = new IssueTypeJsonBean();
        bean.self = urls.restApi2BaseUrl() + "issuetype/" + issueType.getId();
        bean.id = issueType.getId();
        bean.description = issueType.getDescription();
        bean.iconUrl = HostUrls.absolute(urls, issueType.getIconUrl());
        bean.name = issueType.getName();
        bean.subtask = issueType.isSubTask();
        bean.avatarId = issueType.getAvatar() != null ? issueType.getAvatar().getId() : null;
        return bean;
    }

    public String getSelf()
    {
        return self;
    }

    public void setSelf(String self)
    {
        this.self = self;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isSubtask()
    {
        return subtask;
    }

    public void setSubtask(boolean subtask)
    {
        this.subtask = subtask;
    }

    public Long getAvatarId()
    {
        return avatarId;
    }

    public void setAvatarId(Long avatarId)
    {
        this.avatarId = avatarId;
    }
}
