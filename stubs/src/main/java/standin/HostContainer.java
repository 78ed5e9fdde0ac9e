// Stand-in for the host's component container: the registry that the host's static accessors read, written from this project's calls.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Holds the running host's components by the type they serve. The start (StandInHost) fills it; the
 * stand-in's own implementations and ComponentAccessor look their collaborators up here.
 */
public final class HostContainer
{
    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    private static volatile Supplier<Map<Class<?>, Object>> pluginComponents = Map::of;

    private HostContainer()
    {
    }

    public static <T> void register(Class<T> type, T component)
    {
        COMPONENTS.put(type, component);
    }

    /**
     * Lets the container hand out the plug-in's components too, for lookups by a type that no host
     * component serves.
     */
    public static void setPluginComponents(Supplier<Map<Class<?>, Object>> components)
    {
        pluginComponents = components;
    }

    public static <T> T get(Class<T> type)
    {
        Object component = COMPONENTS.get(type);
        if (component == null)
        {
            for (Object candidate : COMPONENTS.values())
            {
                if (type.isInstance(candidate))
                {
                    component = candidate;
                    break;
                }
            }
        }
        if (component == null)
        {
            for (Object candidate : pluginComponents.get().values())
            {
                if (type.isInstance(candidate))
                {
                    component = candidate;
                    break;
                }
            }
        }
        return type.cast(component);
    }

    public static void clear()
    {
        COMPONENTS.clear();
        pluginComponents = Map::of;
    }
}
