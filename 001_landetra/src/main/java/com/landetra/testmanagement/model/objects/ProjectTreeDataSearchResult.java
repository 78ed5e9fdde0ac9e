/*
 * Holds flat lists of folders and issues, both starting empty and written out as XML elements. It
 * carries no count, so callers read sizes from the lists.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectTreeDataSearchResult {

    @XmlElement
    public ArrayList<ProjectTreeDataFolder> folders = new ArrayList<>();

    @XmlElement
    public ArrayList<ProjectTreeDataIssue> issues = new ArrayList<>();

}
