/*
 * Parameter in a result, with key, identifier and value. The XML element order is fixed by
 * propOrder as key, identifier, value, whatever the order of the field declarations.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder={"key","identifier","value"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultDataParameter {

   
    @XmlElement
    public String key;

    @XmlElement
    public String value;
    
    @XmlElement
    public String identifier;
    
}
