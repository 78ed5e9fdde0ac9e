// Stand-in for the host's application properties, written from this project's calls.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties
{
    /** The stored string, or null. */
    String getString(String key);

    void setString(String key, String value);

    /** The stored text (a long string), or null. */
    String getText(String key);

    void setText(String key, String value);

    /** The stored string, else the host's default for the key. */
    String getDefaultBackedString(String key);
}
