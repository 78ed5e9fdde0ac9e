// Stand-in for the host's event publisher, dispatching in process, written from this project's calls.
package standin.platform;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each published event, on the publishing thread, to every registered listener's public
 * methods marked @EventListener or @PluginEventListener whose one parameter accepts the event. A
 * listener method that throws is logged; the others still get the event.
 */
public class HostEventPublisher implements EventPublisher
{
    private static final Logger LOG = Logger.getLogger(HostEventPublisher.class.getName());

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public HostEventPublisher()
    {
    }

    @Override
    public void publish(Object event)
    {
        Objects.requireNonNull(event, "event");
        for (Object listener : listeners)
        {
            for (Method method : listener.getClass().getMethods())
            {
                if (isListenerMethod(method) && method.getParameterTypes()[0].isInstance(event))
                {
                    invoke(listener, method, event);
                }
            }
        }
    }

    /** Registers the listener once; registering it again changes nothing. */
    @Override
    public void register(Object listener)
    {
        Objects.requireNonNull(listener, "listener");
        synchronized (listeners)
        {
            if (listeners.stream().noneMatch(registered -> registered == listener))
            {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void unregister(Object listener)
    {
        synchronized (listeners)
        {
            listeners.removeIf(registered -> registered == listener);
        }
    }

    private static boolean isListenerMethod(Method method)
    {
        return method.getParameterCount() == 1
                && (method.isAnnotationPresent(EventListener.class) || method.isAnnotationPresent(PluginEventListener.class));
    }

    private static void invoke(Object listener, Method method, Object event)
    {
        try
        {
            method.invoke(listener, event);
        }
        catch (InvocationTargetException e)
        {
            LOG.log(Level.WARNING, "Listener " + method + " failed on " + event.getClass().getName() + ".", e.getCause());
        }
        catch (IllegalAccessException e)
        {
            LOG.log(Level.WARNING, "Listener " + method + " cannot be called.", e);
        }
    }
}
