/*
 * Groups a tree issue's test steps, each written as a repeated teststep element.
 */
package com.landetra.testmanagement.model.objects.export;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Tree Node Teststeps
@XmlRootElement
public class TreeIssueTeststeps {
    @XmlElement(name = "teststep")
    public ArrayList<TreeIssueTeststep> teststeps;
}
