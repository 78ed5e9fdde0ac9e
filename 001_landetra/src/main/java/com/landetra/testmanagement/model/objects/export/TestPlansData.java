/*
 * Lists a project's test plans under a testplans root, each as a repeated testplan element, with
 * the project name alongside.
 */
package com.landetra.testmanagement.model.objects.export;

import com.landetra.testmanagement.model.objects.TestPlanData;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents export data of the test plans of a project.
 */
@XmlRootElement(name = "testplans")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestPlansData {

    @XmlElement
    public List<TestPlanData> testplan;

    @XmlElement
    public String projectName;
}
