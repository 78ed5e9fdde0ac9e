/*
 * One test step as defined in a plan, with its execution status, its result text, HTML renderings
 * and attachments, for XML or JSON. The fields are public and are assigned directly. The getters
 * only read some of them.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.fields.rest.json.beans.AttachmentJsonBean;
import com.landetra.testmanagement.util.EnumConstants;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestStepData {

    @XmlElement
    public Integer id;
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    @XmlElement
    public String expectedResult;
    /**
     * position is a nullable Long. A step can exist without an order value.
     */
    @XmlElement
    public Long position;
    /**
     * status uses StepState. testResult is kept apart from it as free text.
     */
    @XmlElement
    public EnumConstants.StepState status;
    @XmlElement
    public String testResult;
    /**
     * The Html fields are filled separately from description and expectedResult, so either pair
     * can be null on its own.
     */
    @XmlElement
    public String descriptionHtml;
    @XmlElement
    public String expectedResultHtml;
    @XmlElement
    public List<AttachmentJsonBean> attachments;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getExpectedResult() {
        return expectedResult;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public String getExpectedResultHtml() {
        return expectedResultHtml;
    }


    /**
     * Returns the Integer wrapper. A step with no id gives null, and unboxing that to int throws
     * NullPointerException.
     */
    public Integer getId() {
        return this.id;
    }
}
