/*
 * Groups a tree issue's attributes, each written as a repeated attribute element.
 */
package com.landetra.testmanagement.model.objects.export;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Tree Node Attributes
@XmlRootElement
public class TreeIssueAttributes {
    @XmlElement(name = "attribute")
    public ArrayList<TreeIssueAttribute> attributes;
}
