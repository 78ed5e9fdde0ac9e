package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;

/**
 * An id with its display name. Both are set once by the constructor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdAndNameData {

    @XmlElement
    private String id;
    @XmlElement
    private String name;

    public IdAndNameData(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
