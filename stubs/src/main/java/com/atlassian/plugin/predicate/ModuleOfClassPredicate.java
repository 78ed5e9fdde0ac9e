// Stand-in for the host's module-of-class filter, written from this project's calls.
package com.atlassian.plugin.predicate;

import com.atlassian.plugin.ModuleDescriptor;

/**
 * Accepts the modules whose class is the given class or a subclass of it.
 */
public class ModuleOfClassPredicate<T>
{
    private final Class<T> moduleClass;

    public ModuleOfClassPredicate(Class<T> moduleClass)
    {
        this.moduleClass = moduleClass;
    }

    public boolean matches(ModuleDescriptor<?> moduleDescriptor)
    {
        Class<?> descriptorClass = moduleDescriptor.getModuleClass();
        return descriptorClass != null && moduleClass.isAssignableFrom(descriptorClass);
    }
}
