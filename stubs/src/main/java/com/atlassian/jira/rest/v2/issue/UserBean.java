// Stand-in for the host's user REST bean, written from this project's calls.
package com.atlassian.jira.rest.v2.issue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Map;

/**
 * A user as the REST API shows it, e.g. as a filter's owner.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserBean
{
    @JsonProperty
    private URI self;

    @JsonProperty
    private String key;

    @JsonProperty
    private String name;

    @JsonProperty
    private String displayName;

    @JsonProperty
    private boolean active;

    @JsonProperty
    private Map<String, URI> avatarUrls;

    private UserBean()
    {
    }

    public UserBean(URI self, String key, String name, String displayName, boolean active, Map<String, URI> avatarUrls)
    {
        this.self = self;
        this.key = key;
        this.name = name;
        this.displayName = displayName;
        this.active = active;
        this.avatarUrls = avatarUrls;
    }
}
