package com.landetra.testmanagement.model.objects.export;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Root Element
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class CoverageExportData {
    // Header
    @XmlElement(name = "header")
    public ArrayList<CoverageHeader> coverageHeader;

    // Coverage Rows
    @XmlElement(name = "row")
    public ArrayList<CoverageIssue> coverageIssuesRow;
}
