/*
 * Wraps a list of name/value fields under an additionalFields root element for JAXB output.
 */
package com.landetra.testmanagement.model.objects.export;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// a list of additional fields
@XmlRootElement(name = "additionalFields")
@XmlAccessorType(XmlAccessType.FIELD)
public class CoverageAdditionalIssueFields {
    /**
     * Each entry becomes a repeated field element, with no wrapper element around them.
     */
    @XmlElement(name = "field")
    public List<CoverageAdditionalIssueField> additionalFields;
}
