// Stand-in for the host's plug-in enabled event, written from this project's calls.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/**
 * Published once the host has enabled a plug-in.
 */
public class PluginEnabledEvent
{
    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin)
    {
        this.plugin = plugin;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }
}
