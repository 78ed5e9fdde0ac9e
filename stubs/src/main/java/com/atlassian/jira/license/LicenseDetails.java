// Stand-in for the host's licence details, written from this project's calls.
package com.atlassian.jira.license;

/**
 * One of the host's own licences.
 */
public interface LicenseDetails
{
    JiraLicense getJiraLicense();

    /**
     * The licence's terms.
     */
    interface JiraLicense
    {
        /** The most users the licence allows, or null when it allows any number. */
        Integer getMaximumNumberOfUsers();
    }
}
