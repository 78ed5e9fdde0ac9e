/*
 * Base header whose label every subclass inherits; the XmlSeeAlso list lets JAXB bind both
 * subclasses when a header list holds them.
 */
package com.landetra.testmanagement.model.objects.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;

// Base Header class which defines common class fields
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({CoverageDataColumnHeader.class, CoverageExecutionColumnHeader.class})
public class CoverageHeader {
    @XmlElement
    public String label;
}
