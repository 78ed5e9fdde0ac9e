/*
 * Groups linked issues under a link name, written with XML root "result" like ResultDataIssue; the
 * list is null until set.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultDataIssueLink {
    
    @XmlElement
    public String linkName;
    
    @XmlElement
    public ArrayList<ResultDataIssue> linkedIssues;
    
    
}
