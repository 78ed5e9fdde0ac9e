/*
 * Holds an id plus lists of child folders and issues, both starting empty. Unlike
 * ProjectTreeDataFolder, it has no name, parent or position.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectTreeDataParentFolder {

    @XmlElement
    public long id;

    @XmlElement
    public ArrayList<ProjectTreeDataFolder> folders = new ArrayList<>();

    @XmlElement
    public ArrayList<ProjectTreeDataIssue> issues = new ArrayList<>();

}
