/*
 * Pairs a count with a float percentage for output. Nothing here derives one value from the other.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultValueData {
    @XmlElement
    public long total;
    @XmlElement
    public float percentage;
}
