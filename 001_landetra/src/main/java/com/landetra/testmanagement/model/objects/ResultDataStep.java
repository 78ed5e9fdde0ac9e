/*
 * A flat record of one executed test step for the result file. It keeps the step's text, its
 * outcome flags, its run time, its executor and its parameters. Fields are public and are bound
 * directly.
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
public class ResultDataStep {
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    @XmlElement
    public String failureMessage;
    /**
     * The outcome flags are Boolean wrappers, so a flag can be null, meaning unset, as well as
     * true or false. Readers must handle null before unboxing.
     */
    @XmlElement
    public Boolean failed;
    @XmlElement
    public Boolean passed;
    @XmlElement
    public Boolean notrun;
    @XmlElement
    public Boolean skipped;
    @XmlElement
    public String expectedResult;
    @XmlElement
    public Date run;
    @XmlElement
    public long id;
    @XmlElement
    public ArrayList<ResultDataParameter> parameters;
    /**
     * The original* fields are kept apart from name, description and expectedResult, so a step can
     * carry both texts side by side.
     */
    @XmlElement
    public String originalName;
    @XmlElement
    public String originalDescription;
    @XmlElement
    public String originalExpectedResult;
    @XmlElement
    public String executedBy;
    @XmlElement
    public String executedByUrl;
    /**
     * The Html fields sit beside the plain description and expectedResult and are set separately.
     */
    @XmlElement
    public String descriptionHtml;
    @XmlElement
    public String expectedResultHtml;
}
