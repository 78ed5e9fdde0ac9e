package com.landetra.testmanagement.model.objects.emailtemplate.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * User data for email generation. With field access, displayName, username and link are
 * marshalled as child elements of the element that holds the user, for example assignedUser.
 * link is the user's profile link as formatted for emails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EmailUser {

    @XmlElement
    private String displayName;

    @XmlElement
    private String username;

    @XmlElement
    private String link;

    public EmailUser()
    {
        displayName = "";
        username = "";
        link = "";
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
