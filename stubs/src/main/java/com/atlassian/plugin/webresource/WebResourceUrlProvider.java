// Stand-in for the host's web resource address provider, written from this project's calls.
package com.atlassian.plugin.webresource;

public interface WebResourceUrlProvider
{
}
