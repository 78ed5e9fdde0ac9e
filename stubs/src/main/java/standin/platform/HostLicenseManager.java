// Stand-in for the host's licence manager, written from this project's calls.
package standin.platform;

import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;

import java.util.List;

/**
 * The stand-in host runs under one licence of its own, which allows any number of users.
 */
public class HostLicenseManager implements JiraLicenseManager
{
    /** Terms without a most number of users. */
    private static final LicenseDetails.JiraLicense UNLIMITED_USERS = () -> null;

    private static final LicenseDetails HOST_LICENSE = () -> UNLIMITED_USERS;

    public HostLicenseManager()
    {
    }

    @Override
    public Iterable<LicenseDetails> getLicenses()
    {
        return List.of(HOST_LICENSE);
    }
}
