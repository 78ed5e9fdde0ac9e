/*
 * Represents a folder as a tree node. Each FolderData nests its child folders and its issues
 * alongside its id, parent id, position and attachments, so one object can carry a whole subtree.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.fields.rest.json.beans.AttachmentJsonBean;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)

public class FolderData {
    @XmlElement
    public Integer id;
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    @XmlElement
    public Integer parentId;
    @XmlElement
    public Long position;
    @XmlElement
    public List<AttachmentJsonBean> attachments;
    @XmlElement
    public List<FolderData> folders;
    @XmlElement
    public List<FolderIssueData> issues;
}
