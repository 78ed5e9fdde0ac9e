/*
 * The root result element for one test plan run, serialized by JAXB as "result" and also usable
 * from JSON. It holds the plan's identity, its state flags, its dates, its component and version
 * names, and the nested ResultDataTest list, which in turn holds ResultDataStep entries.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order in the XML output. Every bound field must appear in it by its
 * exact name. For example, id is declared near the end of the class but is written first, and
 * resultId is written last. Renaming or adding a field without updating this list makes JAXB
 * reject the class.
 */
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {
        "id",
        "name",
        "description",
        "deleted",
        "assignee",
        "passed",
        "failed",
        "running",
        "aborted",
        "notrun",
        "created",
        "started",
        "finished",
        "tests",
        "components",
        "versions",
        "resultId"
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultDataSummary{
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    @XmlElement
    public Boolean deleted;
    // The state flags are nullable Booleans, so a flag left unset is null and may be left out of
    // the output, rather than written as false.
    @XmlElement
    public Boolean failed;
    @XmlElement
    public Boolean passed;
    @XmlElement
    public Boolean notrun;
    @XmlElement
    public Boolean running;
    @XmlElement
    public Boolean aborted;
    @XmlElement
    public ArrayList<ResultDataTest> tests;
    @XmlElement
    public Date created;
    @XmlElement
    public Date started;
    @XmlElement
    public Date finished;
    @XmlElement
    public String assignee;
    @XmlElement
    public long id;
    @XmlElement
    public ArrayList<String> components;
    @XmlElement
    public ArrayList<String> versions;
    @XmlElement
    public String resultId;
}
