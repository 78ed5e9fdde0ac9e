// Stand-in for the host's loaded plug-in, written from this project's calls.
package com.atlassian.plugin;

/**
 * A plug-in that the host has loaded, as its descriptor describes it.
 */
public interface Plugin
{
    PluginInformation getPluginInformation();

    /** The class loader of the plug-in's classes and resources. */
    ClassLoader getClassLoader();
}
