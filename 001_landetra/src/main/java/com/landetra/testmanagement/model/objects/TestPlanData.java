/*
 * Test plan metadata for XML or JSON. It holds the owning project, the plan's identity, copy
 * progress, test and step totals, and a deleted mark.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model object, which is used to create XMl or JSON structure
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonPropertyOrder({"id", "name", "description", "configuration"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestPlanData {
    @XmlElement
    public String prjKey;
    // The project is kept both as a Long in project and as a key string in prjKey. Each is set on
    // its own.
    @XmlElement
    public Long project;
    @XmlElement
    public String description;
    @XmlElement
    public Integer id;
    @XmlElement
    public String name;
    // copying and copyFailed are nullable Booleans, so null means unknown and is separate from
    // false.
    @XmlElement
    public Boolean copying;
    @XmlElement
    public Boolean copyFailed;
    // The totals are nullable Longs, so an uncounted plan can carry null and not 0.
    @XmlElement
    public Long testCount;
    @XmlElement
    public Long stepCount;
    // deleted is a primitive, so it defaults to false when not set.
    @XmlElement
    public boolean deleted;

}
