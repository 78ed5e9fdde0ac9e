// Stand-in for the host's field REST bean, written from this project's calls.
package com.atlassian.jira.rest.api.field;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.search.managers.SearchHandlerManager;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A field as the REST API shows it in short: its id, its name and whether it is a custom field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldBean
{
    @JsonProperty
    private String id;

    @JsonProperty
    private String name;

    @JsonProperty
    private boolean custom;

    private FieldBean()
    {
    }

    public static FieldBean shortBean(Field field, FieldManager fieldManager, SearchHandlerManager searchHandlerManager)
    {
        FieldBean bean = new FieldBean();
        bean.id = field.getId();
        bean.name = field.getName();
        bean.custom = fieldManager.isCustomField(field);
        return bean;
    }

    public String getId()
    {
        return id;
    }
}
