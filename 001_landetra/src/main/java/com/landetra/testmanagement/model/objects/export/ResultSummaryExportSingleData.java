/*
 * Adds one single test issue to the inherited result list, under the same testplan root as the
 * plan variant.
 */
package com.landetra.testmanagement.model.objects.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents export data for a single results summary.
 */
@XmlRootElement(name = "testplan")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultSummaryExportSingleData extends ResultSummaryExportBaseData
{
    @XmlElement
    public TestSingleData single;
}
