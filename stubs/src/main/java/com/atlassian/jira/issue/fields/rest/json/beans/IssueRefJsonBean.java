// Stand-in for the host's issue reference JSON bean, written from this project's calls.
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

/**
 * A short reference to an issue: its id, key, self link and the fields that name it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueRefJsonBean
{
    @JsonProperty
    private String id;

    @JsonProperty
    private String key;

    @JsonProperty
    private URI self;

    @JsonProperty
    private Fields fields;

    public IssueRefJsonBean id(String id)
    {
        this.id = id;
        return this;
    }

    public IssueRefJsonBean key(String key)
    {
        this.key = key;
        return this;
    }

    public IssueRefJsonBean self(URI self)
    {
        this.self = self;
        return this;
    }

    public IssueRefJsonBean fields(Fields fields)
    {
        this.fields = fields;
        return this;
    }

    public String key()
    {
        return key;
    }

    /**
     * The summary, status, type and priority of the referenced issue.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Fields
    {
        @JsonProperty
        private String summary;

        @JsonProperty
        private StatusJsonBean status;

        @JsonProperty("issuetype")
        private IssueTypeJsonBean issueType;

        @JsonProperty
        private PriorityJsonBean priority;

        private Fields()
        {
        }

        public Fields(String summary, StatusJsonBean status, IssueTypeJsonBean issueType, PriorityJsonBean priority)
        {
            this.summary = summary;
            this.status = status;
            this.issueType = issueType;
            this.priority = priority;
        }
    }
}
