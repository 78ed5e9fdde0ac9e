// Stand-in for the host's plug-in event listener marker, written from this project's calls.
package com.atlassian.plugin.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of a registered listener that takes one plug-in event: the event publisher
 * calls it with each published event that its parameter accepts.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginEventListener
{
}
