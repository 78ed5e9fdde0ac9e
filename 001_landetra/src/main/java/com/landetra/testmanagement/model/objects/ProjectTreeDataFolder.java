/*
 * Folder node of a project tree, holding its id, parent id, names, description, position, and
 * nested child folders and issues, so a whole subtree can be written out as XML or JSON.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectTreeDataFolder {

    @XmlElement
    public String name;

    @XmlElement
    public String description;

    @XmlElement
    public long id;

    @XmlElement
    public String name_display;

    @XmlElement
    public long parent;

    /**
     * Child lists start empty rather than null, so an empty folder serializes empty lists and
     * callers can add children right away.
     */
    @XmlElement
    public ArrayList<ProjectTreeDataFolder> folders = new ArrayList<>();

    @XmlElement
    public ArrayList<ProjectTreeDataIssue> issues = new ArrayList<>();

    @XmlElement
    public long position;

}
