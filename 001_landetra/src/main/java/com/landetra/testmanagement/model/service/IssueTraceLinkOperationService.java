/*
 * Turns an issue's traces into sorted link entries, cuts one page out of them, and summarises by
 * type the links left off that page.
 */
package com.landetra.testmanagement.model.service;

import com.landetra.testmanagement.model.objects.IssueTraceLink;
import com.landetra.testmanagement.model.objects.IssueTraceRoot;

import java.util.List;

public interface IssueTraceLinkOperationService {

  List<IssueTraceLink> createLinksFromTraces(IssueTraceRoot traceRoot);

  List<IssueTraceLink> limitLinks(List<IssueTraceLink> traceLinks, Integer page);

  String createTraceTypeInfo(List<IssueTraceLink> traceLinks, List<IssueTraceLink> limitedTraceLinks);
}
