/*
 * Wraps a list of coverage issues under a linkedIssues root, each written as a repeated issue
 * element.
 */
package com.landetra.testmanagement.model.objects.export;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// linked issues
@XmlRootElement(name = "linkedIssues")
@XmlAccessorType(XmlAccessType.FIELD)
public class CoverageLinkedIssues {
    @XmlElement(name = "issue")
    public ArrayList<CoverageIssue> linkedIssues;
}
