/*
 * JAXB-mapped data that every email template receives: the instance's base URL and name. Field
 * access maps each field to a child element of a "result" root. The no-argument constructor, which
 * JAXB uses to create instances, sets both values to empty strings instead of null.
 */
package com.landetra.testmanagement.model.objects.emailtemplate.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
/**
 * Data for email generation.
 */
public class BasicEmail {

    @XmlElement
    private String baseUrl;

    @XmlElement
    private String instanceName;

    public BasicEmail(String baseUrl, String instanceName)
    {
        this.baseUrl = baseUrl;
        this.instanceName = instanceName;
    }

    public BasicEmail()
    {
        baseUrl = "";
        instanceName = "";
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }
}
