/*
 * Sends an execution-assignment email in the background. startJob builds a runner that holds the
 * user, the result summary, the name and the single flag, and registers it under a fresh key
 * through scheduleLocal, which sets it to run once locally after the base-class delay. runJob
 * builds an XML document from these values and hands it to the email service. In its finally block
 * it unregisters its own key whether sending succeeded or failed. Each runner instance is
 * therefore used for exactly one run.
 */
package com.landetra.testmanagement.task;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.objects.emailtemplate.EmailTemplateHelper;
import com.landetra.testmanagement.model.service.EmailService;

import java.text.MessageFormat;
import java.util.UUID;

import javax.annotation.Nullable;

import org.w3c.dom.Document;

/**
 * Task for sending emails on executions in the background
 *
 */
public class ExecutionAssignmentNotificationTask
        extends AbstractLocalTask
        implements JobRunner{

    /**
     * Captured at construction and read only when runJob fires on the scheduler thread.
     */
    private ApplicationUser applicationUser;
    private EmailService emailService;
    private JobRunnerKey jobRunnerKey;
    private ResultSummary resultSummary;
    private String name;
    private boolean single;

    /**
     * Private, so instances are created only through startJob, which pairs each one with its own
     * key.
     */
    private ExecutionAssignmentNotificationTask(SchedulerService scheduler, ApplicationUser applicationUser, EmailService emailService, JobRunnerKey jobRunnerKey, ResultSummary resultSummary, String name, boolean single) {
        this.scheduler = scheduler;
        this.applicationUser = applicationUser;
        this.emailService = emailService;
        this.jobRunnerKey = jobRunnerKey;
        this.resultSummary = resultSummary;
        this.name = name;
        this.single = single;
    }

    /**
     * Each call registers a new one-off runner under its own key, built from the user key and a
     * random UUID.
     */
    public static void startJob(SchedulerService scheduler, EmailService emailService, ApplicationUser applicationUser, ResultSummary resultSummary, String name, boolean single){

        // Define the JobId (and JobRunnerKey)
        final JobRunnerKey jobRunnerKey = JobRunnerKey.of(
                MessageFormat.format(
                        "landetra.requirements.sendsuspectemails-{0}-{1}",
                        applicationUser.getKey(),
                        UUID.randomUUID()));

        //Register the task
        final ExecutionAssignmentNotificationTask jobRunner = new ExecutionAssignmentNotificationTask(scheduler, applicationUser, emailService, jobRunnerKey, resultSummary, name, single);
        // The runner is registered and scheduled in one step. The returned job ID is not kept,
        // because runJob unregisters by key.
        scheduleLocal(jobRunnerKey, jobRunner, scheduler);
    }

    /**
     * Executes the job
     *
     * @return Result of job
     */
    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            // The template data is built from the user, the result summary and the name, and then
            // turned into the XML document that the email service takes.
            Document data = EmailTemplateHelper.createXMLForSchema(EmailTemplateHelper.createExecutionAssignmentNotificationData(applicationUser, resultSummary, name));
            emailService.sendMailForExecutionAssignment(applicationUser, data, single);
            return JobRunnerResponse.success();
        }catch (Exception e){
            // Failures are returned as a failed response rather than thrown, so the scheduler
            // records them and the finally block still unregisters the runner.
            return JobRunnerResponse.failed(e);
        }finally {
            //Unregister the task
            scheduler.unregisterJobRunner(jobRunnerKey);
        }
    }
}
