/*
 * Wraps a Jira issue link with the trace it belongs to and the direction it is followed in, and
 * works out at construction the link name to show for that direction.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.link.IssueLink;
import com.landetra.testmanagement.model.service.IssueTraceService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueTraceLink {
    private IssueLink _link;
    private IssueTrace _trace;
    private IssueTraceService.ISSUELINK_DIRECTION _direction;
    /** link name, inward or outward name of the link type depending on the direction */
    private String _linkName;
    /**
     * When the direction is IN or OUT, the link must be non-null because setLinkName reads its
     * type; a null direction throws NullPointerException.
     */
    public IssueTraceLink(IssueLink link, IssueTrace trace, IssueTraceService.ISSUELINK_DIRECTION direction) {
        _link = link;
        _trace = trace;
        _direction = direction;
        setLinkName(link, direction);
    }
    /**
     * Picks the link type's inward name for IN and its outward name for OUT; any other direction
     * value gets an empty name.
     */
    private void setLinkName(IssueLink link, IssueTraceService.ISSUELINK_DIRECTION direction) {
        if (direction.equals(IssueTraceService.ISSUELINK_DIRECTION.IN)) {
            _linkName = link.getIssueLinkType().getInward();
        } else if (direction.equals(IssueTraceService.ISSUELINK_DIRECTION.OUT)) {
            _linkName = link.getIssueLinkType().getOutward();
        } else {
            _linkName = "";
        }
    }
    public IssueLink getLink() { return _link; }
    public IssueTrace getTrace() { return _trace; }
    /** direction of a link, inbound: issue is inward, outward=other is outward */
    public IssueTraceService.ISSUELINK_DIRECTION getDirection() {return _direction; }

    public String getLinkName() {
        return _linkName;
    }
}
