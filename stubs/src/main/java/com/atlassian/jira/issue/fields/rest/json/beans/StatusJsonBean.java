// Stand-in for the host's status JSON bean, written from this project's calls.
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An issue status as the REST API shows it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusJsonBean
{
    @JsonProperty
    private String self;

    @JsonProperty
    private String statusColor;

    @JsonProperty
    private String description;

    @JsonProperty
    private String iconUrl;

    @JsonProperty
    private String name;

    @JsonProperty
    private String id;

    private StatusJsonBean()
    {
    }

    public StatusJsonBean(String self, String statusColor, String description, String iconUrl, String name, String id)
    {
        this.self = self;
        this.statusColor = statusColor;
        this.description = description;
        this.iconUrl = iconUrl;
        this.name = name;
        this.id = id;
    }
}
