/*
 * Describes one parameter with an id, key, value and default value, written out as XML elements
 * and JSON. The four-argument constructor also fills identifier from the key.
 */
package com.landetra.testmanagement.model.objects;

import com.landetra.testmanagement.util.ParameterIdentifierUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParameterData {

    /**
     * Leaves every field at its Java default, so identifier stays null unless it is set directly
     * or by deserialization.
     */
    public ParameterData() {
        // empty default constructor
    }

    public ParameterData(long id, String key, String value, String defaultValue) {
        this.id = id;
        this.key = key;
        this.value = value;
        this.defaultValue = defaultValue;
        // Derived after key is assigned, so it matches the key passed in; later changes to key do
        // not update it.
        this.identifier = ParameterIdentifierUtil.create(this.key);
    }

    @XmlElement
    public long id;

    @XmlElement
    public String key;

    @XmlElement
    public String value;

    @XmlElement
    public String identifier;

    /**
     * The JSON name is "default", which cannot be used as a Java field name because it is a
     * keyword.
     */
    @XmlElement
    @JsonProperty(value = "default")
    public String defaultValue;
}
