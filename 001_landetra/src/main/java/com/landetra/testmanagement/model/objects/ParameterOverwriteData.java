/*
 * Wraps a list of inline key and value parameters under one XML root element; the list is null
 * until set.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParameterOverwriteData {
    
    @XmlElement
    public List<ParameterInlineData> parameters;
    
}
