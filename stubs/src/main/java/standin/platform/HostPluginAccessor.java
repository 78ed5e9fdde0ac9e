// Stand-in for the host's plug-in accessor, written from this project's calls.
package standin.platform;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.predicate.ModuleOfClassPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The stand-in host has loaded one plug-in, the one the start read: that key gives it and its
 * modules; any other key gives no plug-in.
 */
public class HostPluginAccessor implements PluginAccessor
{
    private final LoadedPlugin loadedPlugin;

    public HostPluginAccessor(LoadedPlugin loadedPlugin)
    {
        this.loadedPlugin = loadedPlugin;
    }

    @Override
    public Plugin getPlugin(String key)
    {
        return loadedPlugin.getKey().equals(key) ? loadedPlugin : null;
    }

    @Override
    public boolean isPluginEnabled(String key)
    {
        return loadedPlugin.getKey().equals(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <M> Collection<ModuleDescriptor<M>> getModuleDescriptors(ModuleOfClassPredicate<M> predicate)
    {
        List<ModuleDescriptor<M>> result = new ArrayList<>();
        for (LoadedModule module : loadedPlugin.getModules())
        {
            if (predicate.matches(module))
            {
                result.add((ModuleDescriptor<M>) (ModuleDescriptor<?>) module);
            }
        }
        return result;
    }
}
