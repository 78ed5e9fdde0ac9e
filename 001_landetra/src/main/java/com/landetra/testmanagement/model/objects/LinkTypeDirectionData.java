/*
 * Pairs a Jira issue link type with a direction string, exposed as XML elements and readable from
 * JSON that carries extra properties.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinkTypeJsonBean;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkTypeDirectionData {

    @XmlElement
    public IssueLinkTypeJsonBean link;
    /**
     * Kept as a free string, and no check on its value happens here.
     */
    @XmlElement
    public String direction;
}
