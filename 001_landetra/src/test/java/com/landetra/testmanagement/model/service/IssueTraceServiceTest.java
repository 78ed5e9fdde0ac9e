/*
 * Tests the trace service and the trace link service on issues linked through the host's
 * IssueLinkManager. Each test creates fresh issues by issue type id and links them with the link
 * type ids held in the constants. It then reads the traces as admin, and once as developer, who
 * doesn't get the trace to the SEC project's issue. The link service turns traces into a flat list
 * of links, pages it by five and sums up by link name what lies outside a page.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.objects.IssueTrace;
import com.landetra.testmanagement.model.objects.IssueTraceLink;
import com.landetra.testmanagement.model.objects.IssueTraceRoot;
import com.landetra.testmanagement.model.objects.TypeParam;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * Which issues cover which through the host's links: the traces of an issue as the coverage and
 * issue pages read them, and the trace links listed, paged and counted.
 */
class IssueTraceServiceTest
{
    /**
     * These are link type ids from the fixture. The assertions show that 10000 is named "Tests"
     * and reads "is tested by", and that 10001 reads "relates to". Links of SUB_TASK_LINK add
     * nothing to the trace links.
     */
    private static final long TESTS = 10000L, RELATES = 10001L, BLOCKS = 10002L, SUB_TASK_LINK = 10003L;

    private final PluginContainer container = StandInHost.forTests();

    private final IssueTraceService traceService = container.getComponent(IssueTraceService.class);

    private final IssueTraceLinkOperationService linkService = container.getComponent(IssueTraceLinkOperationService.class);

    private ApplicationUser admin;

    @BeforeEach
    void signIn()
    {
        admin = container.signIn("admin", "admin");
    }

    @Test
    void tracesFollowTheLinksBothWaysForUsersWhoMayBrowse()
    {
        Issue story = create("10001", "Traced story");
        Issue test = create("10000", "Covering test");
        Issue task = create("3", "Related task");
        Issue bug = create("1", "Blocking bug");
        link(test, story, TESTS);
        link(story, task, RELATES);
        link(task, story, RELATES);
        link(bug, story, BLOCKS);
        link(bug, task, BLOCKS);
        // SEC-2 is a fixture issue in another project. It blocks the story, but only admin gets
        // its trace.
        link(container.getStore().getIssueByKey("SEC-2"), story, BLOCKS);

        IssueTraceRoot root = traceService.getTraces(admin, admin.getDirectoryUser(), story);

        assertSame(story, root.getIssue());
        // Each linked issue gives one trace, even the task and the bug with two links each. The
        // expected order follows the order in which the first link to each issue was made.
        assertEquals(List.of(test.getKey(), task.getKey(), bug.getKey(), "SEC-2"), keys(root.getTraces()));
        IssueTrace testTrace = root.getTraces().get(0);
        // The test only links into the story, so its trace is inbound only and has no other links.
        assertTrue(testTrace.getInbound() && !testTrace.getOutbound() && !testTrace.hasOtherLinks());
        assertEquals("Tests", testTrace.getLinkType().getName());
        IssueTrace taskTrace = root.getTraces().get(1);
        // The task is linked both ways, so the inbound link starts at the task and the outbound
        // link ends at it.
        assertTrue(taskTrace.getInbound() && taskTrace.getOutbound() && taskTrace.hasOtherLinks());
        assertEquals(task.getId(), taskTrace.getLinkIn().getSourceId());
        assertEquals(task.getId(), taskTrace.getLinkOut().getDestinationId());
        // The bug's trace reports other links: besides the link to the story, it also blocks the
        // task.
        assertTrue(root.getTraces().get(2).hasOtherLinks());

        ApplicationUser developer = container.getStore().getUserByName("developer");
        // The developer gets the same traces except SEC-2, which the test name ties to the right
        // to browse.
        assertEquals(List.of(test.getKey(), task.getKey(), bug.getKey()), keys(traceService.getTraces(developer, developer.getDirectoryUser(), story).getTraces()));
    }

    @Test
    void traceQueryFindsTheIssuesOfTheTypesInTheProjectAndItsDefinitionTree()
    {
        Project demo = container.getStore().getProjectByKey("DEMO");
        Issue bug = create("1", "Bug of the query");
        Issue task = create("3", "Task of another type");
        // Both of these bugs belong to project 10001. Only treeBug is then added to DEMO's
        // definition tree, and that is what brings it into DEMO's query.
        Issue treeBug = create(10001L, "1", "Bug of another project in the tree");
        Issue otherBug = create(10001L, "1", "Bug of another project");
        container.getComponent(ProjectTreeService.class).addItem(demo, null, treeBug.getId(), admin, new TypeParam(ProjectTreeService.TYPE.DEFINITION));

        String jql = traceService.getJqlForTrace(demo, new ArrayList<>(List.of(container.getStore().getIssueType("1"))));
        List<String> roots = traceService.getTraces(admin, admin.getDirectoryUser(), jql).stream().map(root -> root.getIssue().getKey()).collect(Collectors.toList());

        // DEMO-4 is a fixture issue of the queried type. The message lists the roots found if the
        // check fails.
        assertTrue(roots.containsAll(List.of("DEMO-4", bug.getKey(), treeBug.getKey())), roots.toString());
        assertFalse(roots.contains(task.getKey()) || roots.contains(otherBug.getKey()), roots.toString());
        // An empty list of issue types gives a query under which no roots are found.
        assertTrue(traceService.getTraces(admin, admin.getDirectoryUser(), traceService.getJqlForTrace(demo, new ArrayList<>())).isEmpty());
    }

    @Test
    void traceLinksLeaveOutSubTasksAndArePagedByFive()
    {
        Issue story = create("10001", "Story with many links");
        List<Issue> tests = new ArrayList<>();
        // Six test links make one more than a page of five, so a second page exists.
        for (int index = 0; index < 6; index++)
        {
            tests.add(create("10000", "Test " + index));
            link(tests.get(index), story, TESTS);
        }
        Issue task = create("3", "Task both ways");
        link(story, task, RELATES);
        link(task, story, RELATES);
        link(story, create("3", "Split off"), SUB_TASK_LINK);
        // Neither the sub-task link nor the blocking link from DEMO-6 becomes a trace link, so the
        // count below is the six test links plus the task's two.
        link(container.getStore().getIssueByKey("DEMO-6"), story, BLOCKS);

        List<IssueTraceLink> links = linkService.createLinksFromTraces(traceService.getTraces(admin, admin.getDirectoryUser(), story));

        assertEquals(8, links.size());
        // The six "is tested by" links fill indexes 0 to 5, and the task's two "relates to" links
        // follow at 6 and 7, inbound first and outbound second.
        assertEquals(List.of("is tested by", "relates to", "relates to"), List.of(links.get(0).getLinkName(), links.get(6).getLinkName(), links.get(7).getLinkName()));
        assertEquals(List.of(IssueTraceService.ISSUELINK_DIRECTION.IN, IssueTraceService.ISSUELINK_DIRECTION.OUT), List.of(links.get(6).getDirection(), links.get(7).getDirection()));
        assertEquals(tests.get(0), links.get(0).getTrace().getIssue());
        // Pages start at 1 and hold five links, so page 2 of eight holds indexes 5 to 7 and page 3
        // is empty. A null page returns the very same list instance.
        List<IssueTraceLink> second = linkService.limitLinks(links, 2);
        assertEquals(List.of(links.get(5), links.get(6), links.get(7)), second);
        assertSame(links, linkService.limitLinks(links, null));
        assertTrue(linkService.limitLinks(links, 3).isEmpty());
        // The info counts, by link name, the links not on the given page. Page 2 leaves out
        // indexes 0 to 4, which gives five "is tested by". Page 1 leaves out one test link and the
        // two "relates to" links. When the page is the whole list, the info is an empty string.
        assertEquals("(5 is tested by)", linkService.createTraceTypeInfo(links, second));
        assertEquals("(1 is tested by, 2 relates to)", linkService.createTraceTypeInfo(links, linkService.limitLinks(links, 1)));
        assertEquals("", linkService.createTraceTypeInfo(links, links));
    }

    private Issue create(String issueType, String summary)
    {
        // Project 10000 is the project that the DEMO query above finds these issues in.
        return create(10000L, issueType, summary);
    }

    private Issue create(long projectId, String issueType, String summary)
    {
        IssueService issueService = container.getComponent(IssueService.class);
        IssueService.CreateValidationResult validation = issueService.validateCreate(admin,
                issueService.newIssueInputParameters().setProjectId(projectId).setIssueTypeId(issueType).setSummary(summary));
        return issueService.create(admin, validation).getIssue();
    }

    private void link(Issue source, Issue destination, long linkType)
    {
        // The fourth argument is the link's sequence, 0 for every link made here.
        container.getComponent(IssueLinkManager.class).createIssueLink(source.getId(), destination.getId(), linkType, 0L, admin);
    }

    private static List<String> keys(List<IssueTrace> traces)
    {
        return traces.stream().map(trace -> trace.getIssue().getKey()).collect(Collectors.toList());
    }
}
