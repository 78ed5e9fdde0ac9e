/*
 * Holds one name/value pair, which JAXB reads straight from the fields and writes as two child
 * elements, name and value.
 */
package com.landetra.testmanagement.model.objects.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

// an additional field with name and value
@XmlAccessorType(XmlAccessType.FIELD)
public class CoverageAdditionalIssueField {
    @XmlElement
    public String name;

    @XmlElement
    public String value;
}
