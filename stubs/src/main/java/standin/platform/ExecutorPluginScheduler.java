// Stand-in for the host's shared-access plug-in scheduler, on a scheduled executor, written from this project's calls.
package standin.platform;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs each plug-in job first at its start time and then every repeat interval on a thread of its
 * own executor: each run creates the job class by its no-argument constructor and calls execute
 * with the job's data map (the same map at every run).
 */
public class ExecutorPluginScheduler implements PluginScheduler, AutoCloseable
{
    private static final Logger LOG = Logger.getLogger(ExecutorPluginScheduler.class.getName());

    private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

    private final ScheduledExecutorService executor;

    public ExecutorPluginScheduler()
    {
        AtomicInteger threadNumber = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "plugin-scheduler-" + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap, Date startTime, long repeatInterval)
    {
        if (repeatInterval <= 0)
        {
            throw new IllegalArgumentException("The repeat interval must be positive: " + repeatInterval);
        }
        long delay = startTime == null ? 0L : Math.max(0L, startTime.getTime() - System.currentTimeMillis());
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(() -> run(jobKey, jobClass, jobDataMap), delay, repeatInterval,
                TimeUnit.MILLISECONDS);
        ScheduledFuture<?> replaced = jobs.put(jobKey, future);
        if (replaced != null)
        {
            replaced.cancel(false);
        }
    }

    @Override
    public void unscheduleJob(String jobKey)
    {
        ScheduledFuture<?> future = jobs.remove(jobKey);
        if (future == null)
        {
            throw new IllegalArgumentException("No job is scheduled under the name " + jobKey);
        }
        future.cancel(false);
    }

    /** Stops the executor; no further runs start. */
    @Override
    public void close()
    {
        executor.shutdownNow();
    }

    private static void run(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap)
    {
        try
        {
            PluginJob job = jobClass.getDeclaredConstructor().newInstance();
            job.execute(jobDataMap);
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            // A failed run is logged; the next run still takes place, as the schedule repeats.
            LOG.log(Level.WARNING, "Plug-in job " + jobKey + " failed.", e);
        }
    }
}
