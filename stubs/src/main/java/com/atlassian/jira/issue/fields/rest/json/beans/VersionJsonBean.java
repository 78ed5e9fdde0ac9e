// Stand-in for the host's version JSON bean, written from this project's calls.
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.jira.project.version.Version;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A project version as the REST API shows it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionJsonBean
{
    private String self;

    private String id;

    private String name;

    private String description;

    private boolean archived;

    private boolean released;

    /**
     * Jira's own version bean also has a start date, an overdue flag and a user-formatted release
     * date, but this stub has none of them, so a version serialized from it has only these fields.
     */
    private Date releaseDate;

    private Long projectId;

    /**
     * The bean with the version's self link and stored values; null for no version.
     */
    public static VersionJsonBean shortBean(Version version, JiraBaseUrls urls)
    {
        if (version == null)
        {
            return null;
        }
        VersionJsonBean bean = new VersionJsonBean();
        bean.self = urls.restApi2BaseUrl() + "version/" + version.getId();
        bean.id = String.valueOf(version.getId());
        bean.name = version.getName();
        bean.description = version.getDescription();
        bean.archived = version.isArchived();
        bean.released = version.isReleased();
        bean.releaseDate = version.getReleaseDate();
        bean.projectId = version.getProjectId();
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

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isArchived()
    {
        return archived;
    }

    public void setArchived(boolean archived)
    {
        this.archived = archived;
    }

    public boolean isReleased()
    {
        return released;
    }

    public void setReleased(boolean released)
    {
        this.released = released;
    }

    public Date getReleaseDate()
    {
        return releaseDate;
    }

    public void setReleaseDate(Date releaseDate)
    {
        this.releaseDate = releaseDate;
    }

    public Long getProjectId()
    {
        return projectId;
    }

    public void setProjectId(Long projectId)
    {
        this.projectId = projectId;
    }
}
