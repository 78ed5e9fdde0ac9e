// Stand-in for the host's plug-in information, written from this project's calls.
package com.atlassian.plugin;

/**
 * What a plug-in's descriptor says about the plug-in: its version.
 */
public class PluginInformation
{
    private final String version;

    public PluginInformation(String version)
    {
        this.version = version;
    }

    public String getVersion()
    {
        return version;
    }
}
