// Stand-in for the host's filter permission REST bean, written from this project's calls.
package com.atlassian.jira.rest.v2.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One share permission of a saved filter: its id and the kind of sharing (e.g. group, project).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterPermissionBean
{
    @JsonProperty
    private Long id;

    @JsonProperty
    private String type;

    public FilterPermissionBean()
    {
    }
}
