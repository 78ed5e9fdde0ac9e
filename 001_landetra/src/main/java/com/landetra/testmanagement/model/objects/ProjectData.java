package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A project as the REST API shows it. The id is a String here. When it comes in with a request,
 * id or key names the project.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectData {

    @XmlElement
    private String id;
    @XmlElement
    private String name;
    @XmlElement
    private String key;

    /**
     * Used when the project is read from a request body.
     */
    public ProjectData() {
    }

    public ProjectData(String id, String name, String key) {
        this.id = id;
        this.name = name;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
