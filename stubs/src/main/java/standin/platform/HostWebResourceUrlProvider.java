// Stand-in for the host's web resource address provider, written from this project's calls.
package standin.platform;

import com.atlassian.plugin.webresource.WebResourceUrlProvider;

/**
 * Gives a web-resource module's resources the address
 * /download/resources/MODULE_COMPLETE_KEY/RESOURCE_NAME, relative to the host's base URL (the
 * project prefixes it with the base URL).
 */
public class HostWebResourceUrlProvider implements WebResourceUrlProvider
{
    /** The path under the base URL that the resources are served from. */
    public static final String RESOURCES_PATH = "/download/resources/";

    public HostWebResourceUrlProvider()
    {
    }

    @Override
    public String getResourceUrl(String moduleKey, String resourceName)
    {
        return RESOURCES_PATH + moduleKey + "/" + (resourceName == null ? "" : resourceName);
    }
}
