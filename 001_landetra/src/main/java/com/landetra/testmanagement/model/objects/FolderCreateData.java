/*
 * Requests a new folder with a name, description, parent folder and position; unknown JSON
 * properties are ignored.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)

public class FolderCreateData {
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    @XmlElement
    public FolderData parent;
    @XmlElement
    public Long position;
}
