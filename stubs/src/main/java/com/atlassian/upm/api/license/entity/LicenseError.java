// Stand-in for the host's plug-in licence errors, written from this project's calls.
package com.atlassian.upm.api.license.entity;

/**
 * Why an installed plug-in licence is not valid.
 */
public enum LicenseError
{
    EXPIRED,
    TYPE_MISMATCH,
    USER_MISMATCH,
    VERSION_MISMATCH
}
