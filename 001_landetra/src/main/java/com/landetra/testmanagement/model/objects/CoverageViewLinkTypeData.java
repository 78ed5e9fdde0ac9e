/*
 * Selects the link types for a coverage column as a list of link type and direction entries, plus
 * a flag that asks for all link types.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)

public class CoverageViewLinkTypeData {
    @XmlElement
    public List<LinkTypeDirectionData> types;
    @XmlElement
    public boolean useAllLinkTypes;
}
