/*
 * Groups a tree issue's parameters, each written as a repeated parameter element.
 */
package com.landetra.testmanagement.model.objects.export;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Issue Parameters
@XmlRootElement
public class TreeIssueParameters {
    @XmlElement(name = "parameter")
    public ArrayList<TreeIssueParameter> parameter;
}
