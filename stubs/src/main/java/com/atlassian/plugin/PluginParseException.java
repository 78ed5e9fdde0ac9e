// Stand-in for the host's plug-in descriptor failure, written from this project's calls.
package com.atlassian.plugin;

/**
 * A plug-in's descriptor or a module's settings could not be read.
 */
public class PluginParseException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public PluginParseException(String message)
    {
        super(message);
    }

    public PluginParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
