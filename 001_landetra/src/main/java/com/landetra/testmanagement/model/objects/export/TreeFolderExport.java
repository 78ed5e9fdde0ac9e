/*
 * Folder node of an exported tree; folders nests recursively, so each folder element contains its
 * child folders and issues.
 */
package com.landetra.testmanagement.model.objects.export;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Trees export folder
@XmlRootElement
public class TreeFolderExport {
    @XmlElement
    public String name;

    @XmlElement
    public String description;

    @XmlElement
    public long id;

    @XmlElement
    public String nameDisplay;
    
    @XmlElement
    public long parent;

    /**
     * Both lists start empty, so callers can add without a null check; an empty list writes no
     * element.
     */
    @XmlElement
    public ArrayList<TreeFolderExport> folders = new ArrayList<>();

    @XmlElement
    public ArrayList<TreeIssueExport> issues = new ArrayList<>();

    @XmlElement
    public long position;
}
