// Stand-in for the host's component JSON bean, written from this project's calls.
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A project component as the REST API shows it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentJsonBean
{
    private String self;

    private String id;

    private String name;

    private String description;

    /**
     * The bean with the component's self link, id, name and description; null for no component.
     */
    public static ComponentJsonBean shortBean(ProjectComponent component, JiraBaseUrls urls)
    {
        if (component == null)
        {
            return null;
        }
        ComponentJsonBean bean = new ComponentJsonBean();
        bean.self = urls.restApi2BaseUrl() + "component/" + component.getId();
        bean.id = String.valueOf(component.getId());
        bean.name = component.getName();
        bean.description = component.getDescription();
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
}
