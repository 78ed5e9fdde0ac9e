/*
 * Carries a folder id and a parent folder id that are fixed at construction; the fields are
 * private with no getters, and JAXB finds them through their @XmlElement annotations.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
public class IssueDeleteData {
    @XmlElement
    private long folderId;
    @XmlElement
    private long parentFolderId;

    public IssueDeleteData(long folderId, long parentFolderId) {
        this.folderId = folderId;
        this.parentFolderId = parentFolderId;
    }
}
