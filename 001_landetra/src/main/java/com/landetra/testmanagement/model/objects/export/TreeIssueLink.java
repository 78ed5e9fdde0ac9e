/*
 * One link from a tree issue to another issue, with the linked issue's key, summary, URL, priority
 * and status.
 */
package com.landetra.testmanagement.model.objects.export;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// The issue links
@XmlRootElement
public class TreeIssueLink {
    @XmlElement
    public String linkName;

    @XmlElement
    public String issueKey;

    @XmlElement
    public String issueSummary;

    @XmlElement
    public String issueUrl;

    @XmlElement
    public String priority;

    @XmlElement
    public String status;

    /**
     * Being primitive, the direction flag is always written and is false unless set.
     */
    @XmlElement
    public boolean inward; // inward or outward link
}
