/*
 * Builds the link list shown for a traced issue. Traces become IssueTraceLink entries sorted by
 * link name and issue id. limitLinks slices one page from that list, and createTraceTypeInfo
 * counts by link name the links that fall outside the page. The two lists passed to
 * createTraceTypeInfo are therefore expected to be the full sorted list and the page cut from it.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.landetra.testmanagement.model.objects.IssueTrace;
import com.landetra.testmanagement.model.objects.IssueTraceLink;
import com.landetra.testmanagement.model.objects.IssueTraceRoot;
import com.landetra.testmanagement.util.JiraAgileHelper;
import com.landetra.testmanagement.util.ServiceConstants;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class IssueTraceLinkOperationServiceImpl
  implements IssueTraceLinkOperationService {

  private final JiraAgileHelper _jiraAgileHelper;

  public IssueTraceLinkOperationServiceImpl(JiraAgileHelper jiraAgileHelper) {
    _jiraAgileHelper = jiraAgileHelper;
  }

  @Override
  public List<IssueTraceLink> createLinksFromTraces(IssueTraceRoot traceRoot) {
    if (traceRoot == null) {
      throw new InvalidParameterException("traceRoot");
    }

    // The epic link type may be null, in which case the epic filter below is skipped.
    IssueLinkType epicLinkType = _jiraAgileHelper.getEpicLinkType();

    List<IssueTraceLink> traceLinks = new ArrayList<IssueTraceLink>();
    for (IssueTrace trace : traceRoot.getTraces()) {
      // Traces to subtasks, subtask links and epic links never become trace links.
      if (trace.getIssue().isSubTask()
          || trace.getLinkType().isSubTaskLinkType()
          || ((epicLinkType != null) && trace.getLinkType().equals(epicLinkType))) {
        continue;
      }

      // A trace that is both inbound and outbound yields two entries, one tagged IN and one tagged
      // OUT.
      if (trace.getInbound())
        traceLinks.add(new IssueTraceLink(trace.getLinkIn(), trace, IssueTraceService.ISSUELINK_DIRECTION.IN));

      if (trace.getOutbound())
        traceLinks.add(new IssueTraceLink(trace.getLinkOut(), trace, IssueTraceService.ISSUELINK_DIRECTION.OUT));
    }

    Collections.sort(traceLinks, new IssueTraceLinkComparator());
    return traceLinks;
  }

  @Override
  public List<IssueTraceLink> limitLinks(List<IssueTraceLink> traceLinks, Integer page) {
    if (traceLinks == null) {
      throw new InvalidParameterException("traceLinks");
    }

    // Pages are 1-based. For page p the slice is [(p-1)·size, p·size), clamped to the list end. A
    // null or zero page returns the input list itself, not a copy.
    if (page != null && page >= 1) {
      int fromIndex = (page - 1) * ServiceConstants.PAGE_SIZE_ISSUETRACELINK;
      int toIndex = fromIndex + ServiceConstants.PAGE_SIZE_ISSUETRACELINK;

      if (toIndex > traceLinks.size()) {
        toIndex = traceLinks.size();
      }

      // A page starting beyond the end gives a fromIndex larger than the clamped toIndex, so
      // subList throws and an empty list is returned.
      try {
        return new ArrayList<IssueTraceLink>(traceLinks.subList(fromIndex, toIndex));
      } catch (Exception e) {
        return new ArrayList<IssueTraceLink>();
      }
    }

    return traceLinks;
  }

  @Override
  public String createTraceTypeInfo(List<IssueTraceLink> traceLinks, List<IssueTraceLink> limitedTraceLinks) {
    if (traceLinks == null) {
      throw new InvalidParameterException("traceLinks");
    }

    if (limitedTraceLinks == null) {
      throw new InvalidParameterException("limitedTraceLinks");
    }

    // Counts the links not on the shown page by link name; contains relies on IssueTraceLink
    // equality, and the TreeMap keeps names in alphabetical order.
    Map<String, Integer> issueLinkTypes = new TreeMap<String, Integer>();
    for (IssueTraceLink traceLink : traceLinks) {
      if (limitedTraceLinks.contains(traceLink)) {
        continue;
      }

      if (!issueLinkTypes.containsKey(traceLink.getLinkName())) {
        issueLinkTypes.put(traceLink.getLinkName(), 1);
        continue;
      }

      issueLinkTypes.put(traceLink.getLinkName(), issueLinkTypes.get(traceLink.getLinkName()) + 1);
    }

    List<String> linkTypeInfo = new ArrayList<String>();
    for (Map.Entry<String, Integer> entry : issueLinkTypes.entrySet()) {
      // For example, counts {blocks=2, relates=1} give "(2 blocks, 1 relates)". MessageFormat
      // applies locale number formatting, so a count of 1234 becomes "1,234" in an English locale.
      linkTypeInfo.add(MessageFormat.format("{0} {1}", entry.getValue(), entry.getKey()));
    }

    // An empty string means every link fits on the shown page.
    if (linkTypeInfo.isEmpty()) {
      return "";
    }

    return "(" + StringUtils.join(linkTypeInfo, ", ") + ")";
  }

  /**
   * Orders links by case-sensitive link name, then by the traced issue id. A null side throws, as
   * does a null name or issue id.
   */
  private class IssueTraceLinkComparator
    implements Comparator<IssueTraceLink> {

    @Override
    public int compare(IssueTraceLink left, IssueTraceLink right) {
      if (left == null) {
        throw new InvalidParameterException("left");
      }

      if (right == null) {
        throw new InvalidParameterException("right");
      }

      int cmp = left.getLinkName().compareTo(right.getLinkName());
      if (cmp == 0) {
        return left.getTrace().getIssue().getId().compareTo(right.getTrace().getIssue().getId());
      }

      return cmp;
    }

  }
}
