/*
 * Names a folder and the position to move it to, in a form that JAXB and Jackson can bind.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)

public class FolderMoveData {
    @XmlElement
    public Long position;
    @XmlElement
    public FolderData folder;
}
