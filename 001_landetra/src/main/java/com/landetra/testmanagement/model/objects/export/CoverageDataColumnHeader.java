/*
 * Header for a data column, adding issue types and link types as single strings to the label
 * inherited from the base header.
 */
package com.landetra.testmanagement.model.objects.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

//Headers for the data columns
@XmlAccessorType(XmlAccessType.FIELD)
public class CoverageDataColumnHeader extends CoverageHeader {
    @XmlElement
    public String issueTypes;
    @XmlElement
    public String linkTypes;
}
