// Stand-in for the host's base URLs, written from this project's calls.
package com.atlassian.jira.issue.fields.rest.json.beans;

/**
 * The URLs that the REST beans' self links start with.
 */
public interface JiraBaseUrls
{
    /**
     * The host's base URL, without a trailing slash, e.g. http://127.0.0.1:2990/jira.
     */
    String baseUrl();

    /**
     * The base of the host's REST API version 2, ending with a slash, e.g.
     * http://127.0.0.1:2990/jira/rest/api/2/.
     */
    String restApi2BaseUrl();
}
