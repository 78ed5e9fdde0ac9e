/*
 * One key/value parameter of a tree issue.
 */
package com.landetra.testmanagement.model.objects.export;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Issue Parameter
@XmlRootElement
public class TreeIssueParameter {
    @XmlElement
    public String key;

    @XmlElement
    public String value;
}
