/*
 * Pairs a folder with a position, using the same two fields as FolderMoveData, for XML and JSON
 * binding.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)

public class FolderPositionData {
    @XmlElement
    public FolderData folder;
    @XmlElement
    public Long position;
}
