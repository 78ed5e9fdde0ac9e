package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user as the REST API shows it. When it comes in with a request, only key or name is read to
 * find the user.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class UserData {

    @XmlElement
    private String self;
    @XmlElement
    private String name;
    @XmlElement
    private String displayName;
    @XmlElement
    private String emailAddress;
    @XmlElement
    private boolean active;
    /**
     * Keyed by size, for example "48x48".
     */
    @XmlElement
    private Map<String, String> avatarUrls;
    @XmlElement
    private String key;

    public void setSelf(String self) {
        this.self = self;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAvatarUrls(Map<String, String> avatarUrls) {
        this.avatarUrls = avatarUrls;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
