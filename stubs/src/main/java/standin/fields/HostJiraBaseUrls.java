// Stand-in for the host's base URLs, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.sal.api.ApplicationProperties;

/**
 * The base URL of the host's settings and the REST API below it.
 */
public class HostJiraBaseUrls implements JiraBaseUrls
{
    private final ApplicationProperties applicationProperties;

    public HostJiraBaseUrls(ApplicationProperties applicationProperties)
    {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public String baseUrl()
    {
        String baseUrl = applicationProperties.getBaseUrl();
        while (baseUrl.endsWith("/"))
        {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    @Override
    public String restApi2BaseUrl()
    {
        return baseUrl() + "/rest/api/2/";
    }
}
