package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of a REST error response: the translated text of what went wrong.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorMessage {

    @XmlElement
    public String message;

    /**
     * JAXB needs this no-argument constructor.
     */
    private ErrorMessage() {
    }

    public ErrorMessage(String message) {
        this.message = message;
    }
}
