// Stand-in for the host's event publisher, written from this project's calls.
package com.atlassian.event.api;

public interface EventPublisher
{
    void publish(Object event);
}
