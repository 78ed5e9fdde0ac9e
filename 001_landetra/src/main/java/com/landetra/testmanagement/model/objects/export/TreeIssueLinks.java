/*
 * Groups a tree issue's links, each written as a repeated link element.
 */
package com.landetra.testmanagement.model.objects.export;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Tree Issue Links
@XmlRootElement
public class TreeIssueLinks {
    @XmlElement(name = "link")
    public ArrayList<TreeIssueLink> links;
}
