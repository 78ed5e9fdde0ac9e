// Stand-in for the host's event publisher, written from this project's calls.
package com.atlassian.event.api;

public interface EventPublisher
{
    /**
     * Calls, on each registered listener, every public method marked @EventListener or
     * @PluginEventListener whose one parameter accepts the event.
     */
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
