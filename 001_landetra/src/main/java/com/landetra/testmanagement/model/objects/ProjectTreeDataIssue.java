/*
 * Issue node of a project tree, with ids, key, url, summary, descriptions, icon, issue type,
 * position and optional test steps, as public fields written out as XML elements.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectTreeDataIssue {

    /**
     * Plain text fields start as empty strings, while description_html, icon_url and teststeps
     * start as null, so callers can tell unset HTML, icon and step data apart from blank text.
     */
    public ProjectTreeDataIssue() {
        description = "";
        summary = "";
        url = "";
        key = "";
        description_html = null;
        icon_url = null;
        teststeps = null;
    }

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
    public String description_html;

    @XmlElement
    public String icon_url;

    /**
     * Set to empty at the declaration rather than in the constructor, which has the same effect.
     */
    @XmlElement
    public String issueType = "";

    @XmlElement
    public long position;

    @XmlElement
    public List<TestStepData> teststeps;

}
