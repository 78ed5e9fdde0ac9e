package com.landetra.testmanagement.model.objects.export;

import com.landetra.testmanagement.model.objects.TestPlanData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents export data for a results summary of a test plan.
 */
@XmlRootElement(name = "testplan")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultSummaryExportData extends ResultSummaryExportBaseData
{

    /**
     * Written after the inherited result elements, since JAXB orders superclass fields first.
     */
    @XmlElement
    public TestPlanData plan;
}
