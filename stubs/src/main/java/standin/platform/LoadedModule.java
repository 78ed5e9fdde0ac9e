// Stand-in for the host's plug-in module descriptors: one module of the loaded plug-in, written from this project's calls.
package standin.platform;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One module of the loaded plug-in as its descriptor describes it: the module type (the element
 * name, e.g. "servlet" or "issue-tabpanel"), its key, the class it names (if any) and its resources
 * by name (e.g. "view" -> "templates/issuetabs/view.vm"). Its class is loaded without being
 * initialised, through the plug-in's class loader, when first asked for.
 */
public final class LoadedModule implements ModuleDescriptor<Object>
{
    private final String type;

    private final String key;

    private final String className;

    private final Map<String, String> resources;

    private volatile LoadedPlugin plugin;

    private volatile Class<Object> moduleClass;

    public LoadedModule(String type, String key, String className, Map<String, String> resources)
    {
        this.type = Objects.requireNonNull(type, "type");
        this.key = Objects.requireNonNull(key, "key");
        this.className = className == null || className.isBlank() ? null : className.trim();
        this.resources = Map.copyOf(resources == null ? new LinkedHashMap<>() : resources);
    }

    /** Called once by the plug-in that the module belongs to. */
    void attach(LoadedPlugin owner)
    {
        if (plugin != null)
        {
            throw new IllegalStateException("Module " + key + " already belongs to plug-in " + plugin.getKey());
        }
        plugin = owner;
    }

    public String getType()
    {
        return type;
    }

    public String getKey()
    {
        return key;
    }

    /** The plug-in's key and the module's key, as "pluginKey:moduleKey". */
    public String getCompleteKey()
    {
        return plugin.getKey() + ":" + key;
    }

    /** The name of the class that the module names, or null. */
    public String getClassName()
    {
        return className;
    }

    /** The location of the module's resource of that name, or null. */
    public String getResourceLocation(String name)
    {
        return resources.get(name);
    }

    @Override
    public Plugin getPlugin()
    {
        return plugin;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<Object> getModuleClass()
    {
        if (className == null)
        {
            return null;
        }
        Class<Object> loaded = moduleClass;
        if (loaded == null)
        {
            try
            {
                loaded = (Class<Object>) Class.forName(className, false, plugin.getClassLoader());
            }
            catch (ClassNotFoundException | LinkageError e)
            {
                return null;
            }
            moduleClass = loaded;
        }
        return loaded;
    }
}
