// Stand-in for the host's project JSON bean, written from this project's calls.
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.project.Project;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.fields.HostUrls;

/**
 * A project as the REST API shows it in short: self link, id, key, name and avatar URLs by size.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectJsonBean
{
    private String self;

    private String id;

    private String key;

    private String name;

    private Map<String, String> avatarUrls;

    private ProjectCategoryJsonBean projectCategory;

    /**
     * Null for no project. The stored projects have no category, so projectCategory stays null.
     */
    public static ProjectJsonBean shortBean(Project project, JiraBaseUrls urls)
    {
        if (project == null)
        {
            return null;
        }
        ProjectJsonBean bean = new ProjectJsonBean();
        bean.self = urls.restApi2BaseUrl() + "project/" + project.getId();
        bean.id = String.valueOf(project.getId());
        bean.key = project.getKey();
        bean.name = project.getName();
        bean.avatarUrls = new LinkedHashMap<>();
        for (Avatar.Size size : Avatar.Size.values())
        {
            bean.avatarUrls.put(size.getPixels() + "x" + size.getPixels(),
                    HostUrls.absolute(urls, HostUrls.projectAvatarPath(urls, project.getId(), size)));
        }
        return bean;
    }

    public String getSelf()
    {
        return self;
    }

    public String getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public Map<String, String> getAvatarUrls()
    {
        return avatarUrls;
    }

    public ProjectCategoryJsonBean getProjectCategory()
    {
        return projectCategory;
    }
}
