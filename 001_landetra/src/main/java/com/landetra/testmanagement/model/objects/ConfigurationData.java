/*
 * Holds a configuration record as public fields that JAXB and Jackson bind directly.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * XML output lists id, prjKey, project, name and description in that order, while Jackson puts
 * only id, name and description first and places prjKey and project after them.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {
        "id",
        "prjKey",
        "project",
        "name",
        "description"
})
@JsonPropertyOrder({
        "id",
        "name",
        "description",
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationData {
    @XmlElement
    public Long project;
    @XmlElement
    public String prjKey;
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    @XmlElement
    public Integer id;
}
