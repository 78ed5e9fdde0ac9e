// Stand-in for the host's issue link type JSON bean, written from this project's calls.
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

/**
 * An issue link type as the REST API shows it: its names for both directions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueLinkTypeJsonBean
{
    @JsonProperty
    private String id;

    @JsonProperty
    private String name;

    @JsonProperty
    private String inward;

    @JsonProperty
    private String outward;

    @JsonProperty
    private URI self;

    private IssueLinkTypeJsonBean()
    {
    }

    public static IssueLinkTypeJsonBean create(IssueLinkType issueLinkType, URI self)
    {
        IssueLinkTypeJsonBean bean = new IssueLinkTypeJsonBean();
        bean.id = String.valueOf(issueLinkType.getId());
        bean.name = issueLinkType.getName();
        bean.inward = issueLinkType.getInward();
        bean.outward = issueLinkType.getOutward();
        bean.self = self;
        return bean;
    }

    public String id()
    {
        return id;
    }

    public String name()
    {
        return name;
    }

    public String inward()
    {
        return inward;
    }

    public String outward()
    {
        return outward;
    }
}
