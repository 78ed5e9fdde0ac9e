// Stand-in for the host's shared-access application properties, written from this project's calls.
package com.atlassian.sal.api;

public interface ApplicationProperties
{
    String getBaseUrl();

    String getDisplayName();
}
