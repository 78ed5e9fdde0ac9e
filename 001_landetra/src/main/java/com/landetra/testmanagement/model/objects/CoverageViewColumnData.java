/*
 * Describes one column of a coverage view: its label, the source of its data, and its position
 * among the columns.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoverageViewColumnData {
    @XmlElement
    public String label;
    @XmlElement
    public CoverageViewColumnSourceData source;
    @XmlElement
    public long position;
}
