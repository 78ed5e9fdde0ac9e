/*
 * A project version as exposed to XML or JSON: its self link, its id, its name, its description,
 * its archived and released flags, and its release date.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionData {

    @XmlElement
    public String self;
    /**
     * id and releaseDate are strings, not numbers or dates. archived and released are nullable
     * Booleans.
     */
    @XmlElement
    public String id;
    @XmlElement
    public String description;
    @XmlElement
    public String name;
    @XmlElement
    public Boolean archived;
    @XmlElement
    public Boolean released;
    @XmlElement
    public String releaseDate;
}
