/*
 * Issue reference in results, with key, type, type icon URL and URL, written as an XML element
 * named "result" with field-based access.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultDataIssue {

   
    @XmlElement
    public String key;

    @XmlElement
    public String type;

    @XmlElement
    public String typeIconUrl;

    @XmlElement
    public String url;
}
