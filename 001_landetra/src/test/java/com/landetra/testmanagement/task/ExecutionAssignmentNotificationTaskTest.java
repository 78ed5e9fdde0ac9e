/*
 * Checks the mail sent to the assignee of an execution, reading each result as a file the mail
 * service writes into the "mail" folder under the Jira home. PlanJobs supplies the project, the
 * users, the plan and result services, and the container. Mails from
 * ExecutionAssignmentNotificationTask.startJob arrive later, so awaitMail polls findMail for the
 * execution name. PlanJobs.unique keeps those names unique enough to identify a mail. Mails sent
 * directly through EmailService.sendMailForExecutionAssignment are looked up straight away. The
 * template test saves a custom XSLT assignment template and resets it in finally, so later mails
 * use the default again.
 */
package com.landetra.testmanagement.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.scheduler.SchedulerService;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.emailtemplate.EmailTemplateHelper;
import com.landetra.testmanagement.model.objects.emailtemplate.EmailTemplateType;
import com.landetra.testmanagement.model.service.EmailService;
import com.landetra.testmanagement.model.service.EmailTemplateService;
import com.landetra.testmanagement.model.service.PlanJobs;

/** The mail to the assignee of an execution: scheduled, rendered from its template, queued as a file. */
class ExecutionAssignmentNotificationTaskTest
{
    private final PlanJobs jobs = new PlanJobs();

    private final ApplicationUser tester = jobs.container.getStore().getUserByName("tester");

    /**
     * Each file in this folder holds one queued mail as text; findMail searches their contents.
     */
    private final Path mailFolder = jobs.get(JiraHome.class).getHome().toPath().resolve("mail");

    @Test
    void assigneeGetsTheMailOfAPlanAndOfASingleExecution() throws Exception
    {
        Issue test = jobs.test("Mailed test", "Step");
        TestPlan plan = jobs.plan("Mailed plan");
        jobs.add(plan, null, test);
        ResultSummary planRun = jobs.run(plan, tester.getKey());
        // A single execution hangs on the project's dummy plan rather than on a real plan.
        ResultSummary singleRun = jobs.results.createSummary(jobs.project, jobs.plans.getDummyTestPlan(jobs.project), PlanJobs.unique("Single mailed"), "",
                tester.getKey(), null, List.of(), List.of());

        SchedulerService scheduler = jobs.get(SchedulerService.class);
        // The last argument chooses the mail kind: false for a plan execution, labelled with the
        // plan name, and true for a single test, labelled with the test key. The two subjects
        // asserted below differ accordingly.
        ExecutionAssignmentNotificationTask.startJob(scheduler, jobs.get(EmailService.class), tester, planRun, plan.getName(), false);
        ExecutionAssignmentNotificationTask.startJob(scheduler, jobs.get(EmailService.class), tester, singleRun, test.getKey(), true);

        String planMail = awaitMail(planRun.getName());
        assertTrue(planMail.contains("To: tester@example.com"));
        // The subject starts with the store's display name in brackets, followed by the execution
        // name and its label in parentheses.
        assertTrue(planMail.contains("Subject: [" + jobs.container.getStore().getDisplayName() + "] Execution assigned: " + planRun.getName() + " (" + plan.getName() + ")"));
        assertTrue(planMail.contains("A test plan execution has been assigned to you"));
        assertTrue(planMail.contains("Tess Tester"));
        String singleMail = awaitMail(singleRun.getName());
        assertTrue(singleMail.contains("Test execution assigned: " + singleRun.getName() + " (" + test.getKey() + ")"));
        assertTrue(singleMail.contains("A test execution has been assigned to you"));
    }

    @Test
    void storedTemplateIsUsedAndInactiveUsersGetNoMail() throws Exception
    {
        TestPlan plan = jobs.plan("Templated");
        ResultSummary run = jobs.results.createSummary(jobs.project, plan, PlanJobs.unique("Templated run"), "", tester.getKey(), null, List.of(), List.of());
        EmailService email = jobs.get(EmailService.class);
        EmailTemplateService templates = jobs.get(EmailTemplateService.class);
        // A text-output stylesheet that writes "Run <executionName>" only when forSubject is
        // 'yes'. The stored template then shapes the subject asserted below.
        templates.saveTemplate(EmailTemplateType.ASSIGNMENT_NOTIFICATION, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/><xsl:param name=\"forSubject\"/><xsl:template match=\"/\">"
                + "<xsl:if test=\"$forSubject = 'yes'\">Run <xsl:value-of select=\"result/executionName\"/></xsl:if></xsl:template></xsl:stylesheet>");
        try
        {
            // The data describes tester's execution, but the recipient is the user "former". No
            // mail file containing the run name may appear for that user.
            email.sendMailForExecutionAssignment(jobs.container.getStore().getUserByName("former"), data(run, plan), false);
            assertNull(findMail(run.getName()));
            email.sendMailForExecutionAssignment(tester, data(run, plan), false);
            assertTrue(findMail(run.getName()).contains("Subject: Run " + run.getName()));
        }
        finally
        {
            // Resetting in finally keeps a failed assertion from leaving the custom template in
            // place for other tests.
            templates.resetTemplate(EmailTemplateType.ASSIGNMENT_NOTIFICATION);
        }
        // After the reset, the stored template text is empty.
        assertEquals("", templates.getTemplate(EmailTemplateType.ASSIGNMENT_NOTIFICATION).getText());
    }

    private org.w3c.dom.Document data(ResultSummary run, TestPlan plan)
    {
        // Builds the XML document of the assignment data for tester, the run and the plan name;
        // this is the input the template renders.
        return EmailTemplateHelper.createXMLForSchema(EmailTemplateHelper.createExecutionAssignmentNotificationData(tester, run, plan.getName()));
    }

    /** The mail that names the execution, once the scheduler has sent it (the task waits ten seconds). */
    private String awaitMail(String executionName) throws Exception
    {
        // Tries 60 times at 500 ms (30 s). A last lookup after the loop lets assertNotNull report
        // which execution got no mail.
        for (int attempt = 0; attempt < 60; attempt++)
        {
            String mail = findMail(executionName);
            if (mail != null)
            {
                return mail;
            }
            Thread.sleep(500);
        }
        String mail = findMail(executionName);
        assertNotNull(mail, "no mail for " + executionName);
        return mail;
    }

    private String findMail(String executionName) throws IOException
    {
        // No mail folder yet simply means no mail has been written.
        if (!Files.isDirectory(mailFolder))
        {
            return null;
        }
        // Files.list must be closed, hence the try-with-resources. The first file whose text
        // contains the name is returned, and the listing order is not defined.
        try (Stream<Path> files = Files.list(mailFolder))
        {
            for (Path file : files.collect(Collectors.toList()))
            {
                String mail = Files.readString(file);
                if (mail.contains(executionName))
                {
                    return mail;
                }
            }
        }
        return null;
    }
}
