// Stand-in for the host's user JSON bean, written from this project's calls.
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * A user as the REST API shows it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserJsonBean
{
    private String self;

    private String key;

    private String name;

    private String emailAddress;

    private Map<String, String> avatarUrls;

    private String displayName;

    /**
     * Jira's own user bean also carries the user's time zone, but this stub has no such property,
     * so a user serialized from it has no timeZone entry.
     */
    private boolean active;

    public String getSelf()
    {
        return self;
    }

    public void setSelf(String self)
    {
        this.self = self;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public Map<String, String> getAvatarUrls()
    {
        return avatarUrls;
    }

    public void setAvatarUrls(Map<String, String> avatarUrls)
    {
        this.avatarUrls = avatarUrls;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }
}
