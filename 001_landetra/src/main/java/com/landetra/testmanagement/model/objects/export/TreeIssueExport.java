/*
 * Full export record of one issue in a tree, with nested attributes, links, test steps and
 * parameters as wrapper objects.
 */
package com.landetra.testmanagement.model.objects.export;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Tree Node
@XmlRootElement
public class TreeIssueExport {
    @XmlElement
    public long id;

    @XmlElement
    public long issueId;

    @XmlElement
    public String key;

    @XmlElement
    public String url;

    @XmlElement
    public String summary;

    @XmlElement
    public String description;

    @XmlElement
    public String descriptionHTML;

    @XmlElement
    public String iconUrl;

    @XmlElement
    public String issueType;

    /**
     * Position is a long and always written, defaulting to zero when unset.
     */
    @XmlElement
    public long position;

    @XmlElement
    public String status;

    @XmlElement
    public String statusUrl;

    @XmlElement
    public String priority;

    @XmlElement
    public String priorityUrl;

    /**
     * Each wrapper may be null, in which case JAXB leaves its element out.
     */
    @XmlElement
    public TreeIssueAttributes attributes;

    @XmlElement
    public TreeIssueLinks links;

    @XmlElement
    public TreeIssueTeststeps teststeps;

    @XmlElement
    public TreeIssueParameters parameters;

    /**
     * Each path entry becomes its own repeated path element; combinedPath below is a separate
     * single string.
     */
    @XmlElement
    public ArrayList<String> path;
    
    @XmlElement
    public String combinedPath;
}
