package com.landetra.testmanagement.model.service;

import com.atlassian.jira.project.Project;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.objects.ConfigurationData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the TestConfigurationOperationService.
 */
public class TestConfigurationOperationServiceImpl implements TestConfigurationOperationService {

    //region Public
    /**
     * Creates a new ConfigurationData object from a given Configuration object.
     * @param configuration The Configuration object to translate to a ConfigurationData.
     * @param prj The project the configuration belongs to.
     * @return The ConfigurationData object mapped from the given Configuration object.
     */
    public ConfigurationData getTestConfiguration(Configuration configuration, Project prj) {
        // Both arguments are required; a null one throws InvalidParameterException naming it.
        if (configuration == null) {
            throw new InvalidParameterException("configuration");
        }
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }

        // The project field comes from the configuration and prjKey from the given project, and
        // the two are not checked against each other.
        ConfigurationData data = new ConfigurationData();
        data.project = configuration.getProject();
        data.prjKey = prj.getKey();
        data.name = configuration.getName();
        data.description = configuration.getDescription();
        data.id = configuration.getID();
        return data;
    }

    /**
     * Creates a list of new ConfigurationData object from a given list of Configuration object.
     * @param configurations The list of Configuration objects to translate to list of ConfigurationData.
     * @param prj The project the configuration belongs to.
     * @return The list of ConfigurationData object mapped from the given list of Configuration object.
     */
    public List<ConfigurationData> getTestConfigurations(List<Configuration> configurations, Project prj) {
        // A null list is rejected, but an empty list returns an empty result.
        if (configurations == null) {
            throw new InvalidParameterException("configurations");
        }
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }

        ArrayList<ConfigurationData> result = new ArrayList<ConfigurationData>();
        // Each element goes through getTestConfiguration, so a null element throws midway and no
        // partial list is returned.
        for (Configuration configuration : configurations) {
            ConfigurationData data = getTestConfiguration(configuration, prj);
            result.add(data);
        }
        return result;
    }
    //endregion
}
