// Stand-in for the host's web resource address provider, written from this project's calls.
package com.atlassian.plugin.webresource;

public interface WebResourceUrlProvider
{
    /**
     * The address (under the host's context path) of a resource of a web-resource module.
     *
     * @param moduleKey the module's complete key, "pluginKey:moduleKey"
     * @param resourceName the resource's name, or "" for the module's folder
     */
    String getResourceUrl(String moduleKey, String resourceName);
}
