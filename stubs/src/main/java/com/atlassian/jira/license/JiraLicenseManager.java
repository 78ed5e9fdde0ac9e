// Stand-in for the host's licence manager, written from this project's calls.
package com.atlassian.jira.license;

/**
 * Gives the host's own licences.
 */
public interface JiraLicenseManager
{
    Iterable<LicenseDetails> getLicenses();
}
