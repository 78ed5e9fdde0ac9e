// Stand-in for the host's plug-in accessor, written from this project's calls.
package com.atlassian.plugin;

import com.atlassian.plugin.predicate.ModuleOfClassPredicate;

import java.util.Collection;

/**
 * The plug-ins that the host has loaded, by key, with their modules.
 */
public interface PluginAccessor
{
    /** The loaded plug-in of the key, or null. */
    Plugin getPlugin(String key);

    boolean isPluginEnabled(String key);

    /** The loaded plug-ins' modules that the predicate accepts. */
    <M> Collection<ModuleDescriptor<M>> getModuleDescriptors(ModuleOfClassPredicate<M> predicate);
}
