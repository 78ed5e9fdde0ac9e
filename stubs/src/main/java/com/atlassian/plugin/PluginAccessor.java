// Stand-in for the host's plug-in accessor, written from this project's calls.
package com.atlassian.plugin;

public interface PluginAccessor
{
}
