/*
 * Declares the mapping of stored Configuration entities into ConfigurationData objects that also
 * carry the project key.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.project.Project;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.objects.ConfigurationData;

import java.util.List;

/**
 * The behavior of the TestConfigurationOperationService.
 */
public interface TestConfigurationOperationService {
    ConfigurationData getTestConfiguration(Configuration configuration, Project prj);
    /**
     * The implementation maps each entry through getTestConfiguration, preserving order, and
     * rejects a null list or project.
     */
    List<ConfigurationData> getTestConfigurations(List<Configuration> configurations, Project prj);
}
