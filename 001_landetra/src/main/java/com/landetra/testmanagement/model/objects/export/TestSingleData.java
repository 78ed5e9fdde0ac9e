/*
 * Key, summary and URL of one issue; with no name given on the root annotation, JAXB derives the
 * element name from the class name.
 */
package com.landetra.testmanagement.model.objects.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents export data of a single test issue.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestSingleData {

    @XmlElement
    public String issueKey;

    @XmlElement
    public String issueSummary;

    @XmlElement
    public String issueUrl;
}
