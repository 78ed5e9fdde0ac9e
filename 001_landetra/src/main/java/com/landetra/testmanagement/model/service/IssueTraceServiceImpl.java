/*
 * Builds traceability views of Jira issues. For each root issue it collects the linked issues, in
 * either direction, that the user may browse, and merges links of one type to one issue into a
 * single trace. It then flags each trace whose issue also links to issues other than the root. The
 * JQL variant runs a query without a paging limit and builds one root per hit, and the list
 * variant does the same for issues already loaded. getJqlForTrace builds that query for a project
 * and a set of issue types, and it also matches the project's definition tree items by id.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.landetra.testmanagement.model.objects.IssueTrace;
import com.landetra.testmanagement.model.objects.IssueTraceRoot;
import com.landetra.testmanagement.util.CompatibilityAdapterImpl;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class IssueTraceServiceImpl implements IssueTraceService {

    private final SearchService _searchService;
    private final JqlQueryParser _jqlParser;
    private final IssueLinkManager _issueLinkManager;
    private final PermissionManager _permissionManager;
    private final ProjectTreeService _projectTreeService;

    public IssueTraceServiceImpl(
            SearchService searchService,
            JqlQueryParser jqlParser,
            IssueLinkManager issueLinkManager,
            PermissionManager permissionManager,
            ProjectTreeService projectTreeService) {

        _searchService = searchService;
        _jqlParser = jqlParser;
        _issueLinkManager = issueLinkManager;
        _permissionManager = permissionManager;
        _projectTreeService = projectTreeService;
    }

    @Override
    public List<IssueTraceRoot> getTraces(ApplicationUser appUser, User user, String jql) {
        if (appUser == null) {
            throw new InvalidParameterException("appUser");
        }
        if (user == null) {
            throw new InvalidParameterException("user");
        }
        if (jql == null) {
            throw new InvalidParameterException("jql");
        }

        ArrayList<IssueTraceRoot> result = new ArrayList<>();

        try {
            Query query = _jqlParser.parseQuery(jql);

            // The unlimited pager filter returns every match at once, so a broad query builds a
            // root, with all its link lookups, for every issue found.
            SearchResults sresult = _searchService.search(appUser, query, PagerFilter.getUnlimitedFilter());
            List<Issue> issues = CompatibilityAdapterImpl.getInstance().getResults(sresult);

            for (Issue i : issues) {
                result.add(getTraces(appUser, user, i));
            }

        } catch (JqlParseException ex) {
            // No types give "and ()", which does not parse; that query finds no issues.
        } catch (Exception ex) {
            throw new IllegalStateException("Trace search failed for the given JQL", ex);
        }

        return result;
    }

    @Override
    public ArrayList<IssueTraceRoot> getTracesFromIssueList(ApplicationUser appUser, ArrayList<Issue> issueArrayList) {
        if (appUser == null) {
            throw new InvalidParameterException("appUser");
        }
        if (issueArrayList == null) {
            throw new InvalidParameterException("issueList");
        }

        ArrayList<IssueTraceRoot> result = new ArrayList<>();
        for (Issue i : issueArrayList) {
            result.add(getTraces(appUser, appUser.getDirectoryUser(), i));
        }
        return result;
    }

    @Override
    public IssueTraceRoot getTraces(ApplicationUser appUser, User user, Issue issue) {
        if (appUser == null) {
            throw new InvalidParameterException("appUser");
        }
        if (user == null) {
            throw new InvalidParameterException("user");
        }
        if (issue == null) {
            throw new InvalidParameterException("issue");
        }

        IssueTraceRoot result = new IssueTraceRoot(issue);
        long idIssue = issue.getId();

        List<IssueLink> linksIn = _issueLinkManager.getInwardLinks(idIssue);
        List<IssueLink> linksOut = _issueLinkManager.getOutwardLinks(idIssue);

        ArrayList<IssueTrace> uniqueIssuesTraces = new ArrayList<>();
        // Inward links point at this issue, so the related issue is the link's source. The outward
        // loop below uses the destination instead.
        for (IssueLink il : linksIn) {
            Issue issueByLink = il.getSourceObject();
            // Issues in projects the user cannot browse are dropped before merging, so they never
            // appear in the result or get the other-links check.
            if (!isAllowed(issueByLink, appUser)) {
                continue;
            }

            // Example: issue 7 linked to the root both inward and outward with the same link type
            // becomes one trace marked inbound and outbound. With two different link types it
            // becomes two traces.
            IssueTrace trace = findIn(uniqueIssuesTraces, il, issueByLink);
            if (trace == null) {
                trace = new IssueTrace(issueByLink, il.getIssueLinkType(), il, true, false);
                uniqueIssuesTraces.add(trace);
            } else {
                trace.setInbound();
            }
            trace.setLinkIn(il);
        }
        for (IssueLink il : linksOut) {
            Issue issueByLink = il.getDestinationObject();
            if (!isAllowed(issueByLink, appUser)) {
                continue;
            }

            IssueTrace trace = findIn(uniqueIssuesTraces, il, issueByLink);
            if (trace == null) {
                trace = new IssueTrace(issueByLink, il.getIssueLinkType(), il, false, true);
                uniqueIssuesTraces.add(trace);
            } else {
                trace.setOutbound();
            }
            trace.setLinkOut(il);
        }

        // Scan for more links to other issues
        for (IssueTrace trace : uniqueIssuesTraces) {
            long idTrace = trace.getIssue().getId();

            // Step 1 checks the traced issue's inward links and step 2 its outward links. The loop
            // ends as soon as a link reaches an issue other than the root, so step 2 is skipped
            // when step 1 finds one.
            for (int step = 1; step <= 2; step++) {
                List<IssueLink> otherLinks = (step == 1) ? _issueLinkManager.getInwardLinks(idTrace) : _issueLinkManager.getOutwardLinks(idTrace);
                for (IssueLink il : otherLinks) {
                    Issue issueByLink = (step == 1) ? il.getSourceObject() : il.getDestinationObject();
                    // Links back to the root do not count, so a trace whose only links are to the
                    // root keeps hasOtherLinks false.
                    if (issueByLink.getId() != idIssue) {
                        trace.setHasOtherLinks();
                        break;
                    }
                }
                if (trace.hasOtherLinks()) {
                    break;
                }
            }
            result.addTrace(trace);
        }
        return result;
    }

    @Override
    public String getJqlForTrace(Project prj, ArrayList<IssueType> types) {
        StringBuilder buf = new StringBuilder();
        for (Long l : _projectTreeService.getItemsFlat(prj, ProjectTreeService.TYPE.DEFINITION)) {
            if (buf.length() > 0) {
                buf.append(",");
            }

            buf.append(l.toString());
        }
        String idPart = "";
        // With no definition items the id clause is left out, leaving only the project condition
        // inside the first parentheses.
        if (buf.length() > 0) {
            idPart = MessageFormat.format(" or id in ({0}) ", buf.toString());
        }

        String typePart = "";
        for (IssueType t : types) {
            // Example: types 1 and 2 give "  type = 1  or  type = 2". The or is added only once
            // typePart already holds a clause.
            typePart = MessageFormat.format("{0} {1} type = {2}", typePart, typePart.isEmpty() ? "" : " or ", t.getId());
        }

        return MessageFormat.format("(project = {0} {2} ) and ({1}) order by key", prj.getKey(), typePart, idPart);
    }

    /**
     * Matches on both issue id and link type id and returns the first hit or null. Link direction
     * is not part of the key.
     */
    private IssueTrace findIn(ArrayList<IssueTrace> traces, IssueLink link, Issue issue) {
        long issueId = issue.getId();
        for (IssueTrace t : traces) {
            if (t.getIssue().getId() != issueId) {
                continue;
            }

            if (!t.getLinkType().getId().equals(link.getLinkTypeId())) {
                continue;
            }

            return t;
        }
        return null;
    }

    private boolean isAllowed(Issue issue, ApplicationUser appUser) {
        return _permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, appUser);
    }

    /**
     * Orders traces by the link text for their direction, using the inward name when inbound and
     * the outward name otherwise. Ties are broken by issue id, and null arguments throw. A trace
     * that is both inbound and outbound sorts by its inward name.
     */
    private class IssueTraceComparator implements Comparator<IssueTrace> {

        @Override
        public int compare(IssueTrace left, IssueTrace right) {
            if (left == null) {
                throw new InvalidParameterException("left");
            }
            if (right == null) {
                throw new InvalidParameterException("right");
            }

            String leftName = left.getInbound() ? left.getLinkType().getInward() : left.getLinkType().getOutward();
            String rightName = right.getInbound() ? right.getLinkType().getInward() : right.getLinkType().getOutward();
            int cmp = leftName.compareTo(rightName);
            if (cmp == 0) {
                return left.getIssue().getId().compareTo(right.getIssue().getId());
            } else {
                return cmp;
            }
        }
    }

}
