/*
 * Key and value pair for a parameter given inline, held in public fields and shown as XML
 * elements. Unlike ParameterData, it has no id, default or identifier.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParameterInlineData {

    public ParameterInlineData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Jackson and JAXB need this no-argument form, which leaves both fields null.
     */
    public ParameterInlineData() {
        // for serialize / deserialize 
    }
    
    @XmlElement
    public String key;

    @XmlElement
    public String value;
    
}
