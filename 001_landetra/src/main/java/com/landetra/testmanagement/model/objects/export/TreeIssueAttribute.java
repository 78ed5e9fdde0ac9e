/*
 * One named attribute of a tree issue, written as name and value elements.
 */
package com.landetra.testmanagement.model.objects.export;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Tree Node Attribute
@XmlRootElement
public class TreeIssueAttribute {
    @XmlElement
    public String name;

    @XmlElement
    public String value;
}
