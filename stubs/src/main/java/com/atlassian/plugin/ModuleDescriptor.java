// Stand-in for the host's plug-in module descriptor, written from this project's calls.
package com.atlassian.plugin;

/**
 * One module of a loaded plug-in, as the plug-in's descriptor describes it.
 *
 * @param <T> the type of the module's objects
 */
public interface ModuleDescriptor<T>
{
    Plugin getPlugin();

    /** The class that the module names, or null when it names none. */
    Class<T> getModuleClass();
}
