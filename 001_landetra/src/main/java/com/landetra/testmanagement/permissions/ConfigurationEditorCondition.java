/*
 * Web-fragment condition that shows its item only when the feature service reports configuration
 * as enabled. The user and page context are ignored, so the answer is the same for every user and
 * page.
 */
package com.landetra.testmanagement.permissions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.service.FeatureService;

public class ConfigurationEditorCondition extends AbstractWebCondition {

    private final FeatureService _featureService;

    public ConfigurationEditorCondition(final FeatureService featureService) {
        _featureService = featureService;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        return _featureService.enableConfiguration();
    }
}
