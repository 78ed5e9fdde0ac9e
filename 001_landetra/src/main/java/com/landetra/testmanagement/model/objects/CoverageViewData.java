/*
 * Stores a coverage view with its id, name and public flag, the Jira fields it shows, and its
 * columns, each of which carries its own label, source and position.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.rest.api.field.FieldBean;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)

public class CoverageViewData {
    @XmlElement
    public long id;
    @XmlElement
    public String name;
    @XmlElement
    public boolean isPublic;
    @XmlElement
    public List<FieldBean> fields;
    @XmlElement
    public List<CoverageViewColumnData> columns;
}
