/*
 * Holds the failed and passed execution dates for one key, bound by field.
 */
package com.landetra.testmanagement.model.objects.export;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

// Execution data
@XmlRootElement(name = "Executions")
@XmlAccessorType(XmlAccessType.FIELD)
public class CoverageExecutionData {
    /**
     * Marked transient, so JAXB never writes the key to XML.
     */
    @XmlTransient
    public String key;

    /**
     * Both dates start null, and JAXB omits null elements.
     */
    @XmlElement
    public Date failed = null;

    @XmlElement
    public Date passed = null;
}
