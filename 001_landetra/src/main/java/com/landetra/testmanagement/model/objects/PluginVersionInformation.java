/*
 * Carries a version string as an XML element. The constructor sets it to an empty string rather
 * than null, so a serialized instance shows an empty version until a caller assigns one.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginVersionInformation {

    @XmlElement
    public String version;

    public PluginVersionInformation() {

        version = "";
    }

}
