package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.security.InvalidParameterException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueTrace {
    /** The issue which has a link */
    private Issue _issue;
    /** linkType used by the issue */
    private IssueLinkType _linkType;
    /** direction of a relation, inbound: issue is inward, outward= other is outward */
    private boolean _inbound;
    /**
     * Independent of _inbound; both can be true once both setters have run.
     */
    private boolean _outbound;
    /** if the issue has other trace links */
    private boolean _hasOtherLinks;
    /*
    * _issuelinkIn is the link from the parent to here
    */
    private IssueLink _issuelinkIn;
    /*
    * _issuelinkOut is the link here to a child
    */
    private IssueLink _issuelinkOut;
    /*
    * _issuelink is the link which is shown
    */
    private IssueLink _issuelink;
    /**
     * issue must be non-null; linktype and issuelink may be null. The in and out links start null
     * and the other-links flag starts false.
     */
    public IssueTrace(Issue issue, IssueLinkType linktype, IssueLink issuelink, boolean inbound, boolean outbound) {
        if (issue == null) { throw new InvalidParameterException("issue"); }
        _issue = issue;
        _linkType = linktype;
        _inbound = inbound;
        _outbound = outbound;
        _hasOtherLinks = false;
        _issuelink = issuelink;
        _issuelinkIn = null;
        _issuelinkOut = null;
    }
    public Issue getIssue() { return _issue; }
    /**
     * Returns the link type itself, the same as getLinkType, not an id.
     */
    public IssueLinkType getLinkTypeId() { return _linkType; }
    public IssueLinkType getLinkType() { return _linkType; }
    /** direction of a trace, inbound: issue is inward, outward=other is outward */
    public boolean getInbound() { return _inbound; }
    /**
     * One-way: nothing clears _inbound, _outbound or _hasOtherLinks once set.
     */
    public void setInbound() { _inbound = true; }
    public boolean getOutbound() { return _outbound; }
    public void setOutbound() { _outbound = true; }
    /** any other links for the same link type exists */
    public boolean hasOtherLinks() { return _hasOtherLinks; }
    public void setHasOtherLinks() { _hasOtherLinks = true; }
    public IssueLink getLinkIn() { return _issuelinkIn; }
    public void setLinkIn(IssueLink issuelink) { _issuelinkIn = issuelink; }
    public IssueLink getLinkOut() { return _issuelinkOut; }
    public void setLinkOut(IssueLink issuelink) { _issuelinkOut = issuelink; }
    public IssueLink getIssuelink() {
        return _issuelink;
    }
    public void setIssuelink(IssueLink issuelink) { _issuelink = issuelink; }

}
