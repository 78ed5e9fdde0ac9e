/*
 * Web-fragment condition whose answer depends only on whether the license validator reports a
 * valid license. The user and page context are not consulted, so every user gets the same result.
 */
package com.landetra.testmanagement.permissions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.service.LicenseValidator;

public class LicenseValidCondition extends AbstractWebCondition {

    private final LicenseValidator _licenseValidator;

    public LicenseValidCondition(final LicenseValidator licenseValidator) {
        _licenseValidator = licenseValidator;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        return _licenseValidator.isLicenseValid();
    }
}
