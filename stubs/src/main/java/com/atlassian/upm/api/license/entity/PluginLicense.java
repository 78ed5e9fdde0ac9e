// Stand-in for the host's installed plug-in licence, written from this project's calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/**
 * An installed plug-in licence. The stand-in host has none: its licence manager never gives one.
 */
public interface PluginLicense
{
    Option<LicenseError> getError();

    String getPluginName();

    Option<Integer> getLicenseVersion();

    /** The licence type, shown by its text. */
    Object getLicenseType();

    boolean isUnlimitedNumberOfUsers();

    Option<Integer> getMaximumNumberOfUsers();
}
