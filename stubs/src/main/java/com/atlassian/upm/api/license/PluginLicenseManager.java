// Stand-in for the host's plug-in licence manager, written from this project's calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Gives the licence installed for the calling plug-in.
 */
public interface PluginLicenseManager
{
    /** The installed licence, or an empty option when no licence is installed. */
    Option<PluginLicense> getLicense();
}
