/*
 * Header for the execution column, adding three test counts to the inherited label.
 */
package com.landetra.testmanagement.model.objects.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

// Headers for the execution columns
@XmlAccessorType(XmlAccessType.FIELD)
public class CoverageExecutionColumnHeader extends CoverageHeader {
    /**
     * Primitive ints are never null, so each count is always written, even when zero.
     */
    @XmlElement
    public int failedTests;

    @XmlElement
    public int passedTests;

    @XmlElement
    public int notExecutedTests;
}
