package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model object, which is used to create XMl or JSON structure
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestStepCreationData {
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    @XmlElement
    public String expectedResult;
    /**
     * Boxed, so it is null when the request omits a position.
     */
    @XmlElement
    public Long position;
}
