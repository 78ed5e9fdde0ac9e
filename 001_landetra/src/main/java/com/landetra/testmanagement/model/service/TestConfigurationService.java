/*
 * Declares the operations on a Jira project's test configurations, on the named attributes inside
 * each configuration, and on the value lists those attributes hold. The Active Objects
 * @Transactional marker on the interface runs each method call in a database transaction, so a
 * multi-step operation such as deleting a configuration with its attributes happens within one
 * call.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.ConfigurationAttribute;

import java.util.List;

@Transactional
public interface TestConfigurationService {

	// Configuration
	Configuration getConfiguration(long confId);

	List<Configuration> getConfigurations(Project prj);

	Configuration getProjectConfiguration(Project prj, long confId);

	Configuration getProjectConfigurationByName(Project prj, String name);

	Configuration addConfiguration(Project prj, String name, String desc);

	Configuration editConfiguration(Configuration fld, String name, String desc);

	Configuration deleteConfiguration(Configuration fld);

	/**
	 * Answers whether a configuration in the project already uses the name, compared
	 * case-insensitively after trimming.
	 */
	boolean checkConfigurationName(Project prj, String name);

	/**
	 * Same name test, but ignores the given configuration so that one can keep its own name when
	 * edited.
	 */
	boolean checkConfigurationName(Project prj, String name, Configuration excludedConfiguration);

	// Attributes
	ConfigurationAttribute getAttribute(long attrId);

	List<ConfigurationAttribute> getAttributes(Configuration config);

	ConfigurationAttribute addAttribute(Configuration config, String name);

	ConfigurationAttribute editAttribute(ConfigurationAttribute attr, String name);

	ConfigurationAttribute deleteAttribute(ConfigurationAttribute attr);

	boolean checkAttributeName(Configuration config, String name);

	boolean checkAttributeName(Configuration config, String name, ConfigurationAttribute attr);

	/**
	 * Gathers values across every attribute of every configuration in the project, while the
	 * overload below reads one attribute.
	 */
	List<String> getValues(Project prj);

	List<String> getValues(ConfigurationAttribute attr);

	boolean addValue(ConfigurationAttribute attr, String value);

	boolean deleteValue(ConfigurationAttribute attr, String value);

	List<String> getAttributeValues(ConfigurationAttribute cattr);

}
