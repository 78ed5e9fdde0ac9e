/*
 * One test step of a tree issue, with an int id plus name, description and result text.
 */
package com.landetra.testmanagement.model.objects.export;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Tree Node Teststep
@XmlRootElement
public class TreeIssueTeststep {
    @XmlElement
    public int id;

    @XmlElement
    public String name;

    @XmlElement
    public String description;

    @XmlElement
    public String result;
}
