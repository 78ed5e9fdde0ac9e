package com.landetra.testmanagement.model.service;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

/**
 * service for checking enabled features
 *
 */
public class FeatureServiceImpl implements FeatureService
{
	//properties
	private final PluginAccessor _pluginAccessor;

	/**
	 * constructor
	 */
	public FeatureServiceImpl(PluginAccessor pluginAccessor)
	{
		_pluginAccessor=pluginAccessor;
	}

	/**
	 * check, if configuration should be enabled
	 * @return
	 */
	@Override
	public boolean enableConfiguration() {
		// Configuration is enabled only when the plugin version contains "private" or "local".
		return enableFeatures();
	}

	/**
	 * check if jira agile is enabled
	 * @return
	 */
	@Override
	public boolean enableJiraAgile() {
		return _pluginAccessor.isPluginEnabled("com.pyxis.greenhopper.jira"); //$NON-NLS-1$
	}

	/**
	 * retrieve the plugin version string
	 */
	private String getVersionString() {
		// If the plugin information is missing, an empty string is returned, which turns the
		// features off.
		PluginInformation pluginInformation = _pluginAccessor.getPlugin("com.landetra.jira.plugins.testmanagement").getPluginInformation(); //$NON-NLS-1$
		if(pluginInformation==null) {
			return ""; //$NON-NLS-1$
		}
		String version = pluginInformation.getVersion();
		// For example, "1.2.3-private-5" becomes "1.2.3 (build:  private 5)". The word "private"
		// survives the reformatting, so the check below still sees it.
		if(version.contains("-")) { //$NON-NLS-1$
			String versionNumber = version.substring(0, version.indexOf("-")); //$NON-NLS-1$
			String versionBuild = version.substring(version.indexOf("-")).replace("-", " "); //$NON-NLS-1$ //$NON-NLS-2$
			version = String.format("%s (build: %s)",versionNumber,versionBuild); //$NON-NLS-1$
		}
		return version;
	}

	/**
	 * enable private/local features
	 */
	private boolean enableFeatures() {
		String version = getVersionString();
		return version.contains("private") || version.contains("local"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
