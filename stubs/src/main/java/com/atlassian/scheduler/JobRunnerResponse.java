// Stand-in for the host's scheduler job run response, written from this project's calls.
package com.atlassian.scheduler;

import com.atlassian.scheduler.status.RunOutcome;

/**
 * How a job runner's run ended, with a message.
 */
public final class JobRunnerResponse
{
    private final RunOutcome runOutcome;

    private final String message;

    private JobRunnerResponse(RunOutcome runOutcome, String message)
    {
        this.runOutcome = runOutcome;
        this.message = message;
    }

    public static JobRunnerResponse success()
    {
        return new JobRunnerResponse(RunOutcome.SUCCESS, null);
    }

    public static JobRunnerResponse failed(String message)
    {
        return new JobRunnerResponse(RunOutcome.FAILED, message);
    }

    /** A failure with the exception's class and message, and those of its causes, one per line. */
    public static JobRunnerResponse failed(Throwable cause)
    {
        StringBuilder message = new StringBuilder();
        for (Throwable throwable = cause; throwable != null; throwable = throwable.getCause())
        {
            if (message.length() > 0)
            {
                message.append('\n');
            }
            message.append(throwable);
            if (throwable.getCause() == throwable)
            {
                break;
            }
        }
        return new JobRunnerResponse(RunOutcome.FAILED, message.toString());
    }

    public RunOutcome getRunOutcome()
    {
        return runOutcome;
    }

    public String getMessage()
    {
        return message;
    }
}
