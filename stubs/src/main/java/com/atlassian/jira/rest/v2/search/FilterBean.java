// Stand-in for the host's filter REST bean, written from this project's calls.
package com.atlassian.jira.rest.v2.search;

import com.atlassian.jira.rest.v2.issue.UserBean;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Collection;

/**
 * A saved filter as the REST API shows it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterBean
{
    @JsonProperty
    private URI self;

    @JsonProperty
    private String id;

    @JsonProperty
    private String name;

    @JsonProperty
    private String description;

    @JsonProperty
    private UserBean owner;

    @JsonProperty
    private String jql;

    @JsonProperty
    private URI viewUrl;

    @JsonProperty
    private URI searchUrl;

    @JsonProperty
    private boolean favourite;

    /**
     * Kept out of the JSON here: a subclass may show its own share permissions under this name.
     */
    private Collection<FilterPermissionBean> sharePermissions;

    @JsonProperty
    private FilterSubscriptionBeanListWrapper subscriptions;

    private FilterBean()
    {
    }

    public FilterBean(URI self, String id, String name, String description, UserBean owner, String jql, URI viewUrl,
            URI searchUrl, boolean favourite, Collection<FilterPermissionBean> sharePermissions,
            FilterSubscriptionBeanListWrapper subscriptions)
    {
        this.self = self;
        this.id = id;
        this.name = name;
        this.description = description;
        this.owner = owner;
        this.jql = jql;
        this.viewUrl = viewUrl;
        this.searchUrl = searchUrl;
        this.favourite = favourite;
        this.sharePermissions = sharePermissions;
        this.subscriptions = subscriptions;
    }

    public String getId()
    {
        return id;
    }
}
