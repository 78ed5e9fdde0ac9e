/*
 * One test's entry in the result file. It holds its text, its folder path, its outcome flags, its
 * executor, its linked issue details, and the nested list of ResultDataStep objects for its steps.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model object, which is used to create XMl or JSON structure of the result file
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultDataTest {
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    /**
     * descriptionRendered is kept beside the raw description and is filled in separately.
     */
    @XmlElement
    public String descriptionRendered;
    @XmlElement
    public String failureMessage;
    @XmlElement
    public ArrayList<String> folders;
    /**
     * The outcome flags are nullable Boolean wrappers, so an absent outcome is null and not false.
     */
    @XmlElement
    public Boolean failed;
    @XmlElement
    public Boolean passed;
    @XmlElement
    public Boolean notrun;
    @XmlElement
    public Boolean skipped;
    /**
     * The steps are nested here, so the whole test with its steps serializes as one element.
     */
    @XmlElement
    public ArrayList<ResultDataStep> steps;
    @XmlElement
    public Date finished;
    @XmlElement
    public long id;
    @XmlElement
    public String executedBy;
    @XmlElement
    public String executedByUrl;
    @XmlElement
    public String issueUrl;
    @XmlElement
    public String issueKey;
    @XmlElement
    public String issueStatus;
    @XmlElement
    public String issueType;
    @XmlElement
    public ArrayList<ResultDataIssueLink> issueLinks;
    /**
     * hasAttachments is a primitive, unlike the outcome flags, so it defaults to false and is
     * never null.
     */
    @XmlElement
    public boolean hasAttachments;
}
