package org.cyrelin.workflow.cluster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.ExecutionStatus;
import org.cyrelin.workflow.execution.ExternalTaskMonitor;
import org.cyrelin.workflow.execution.LocalTaskRunner;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs command line and external Java tasks as Slurm jobs, and Java tasks on
 * this machine as the local runner does. One polling thread asks sacct about
 * each submitted job and tells its monitor when the job has ended. A job that
 * failed for lack of memory is run again with its memory doubled, at most
 * twice.
 */
public class SlurmTaskRunner extends LocalTaskRunner
{
    /** How many times a job that ran out of memory is run again. */
    private static final int MAXIMUM_MEMORY_RETRIES = 2;

    /** The states of a job that has ended, as sacct names them. */
    private static final Set<String> ENDED_STATES = new HashSet<>(Arrays.asList(
            "COMPLETED", "FAILED", "CANCELLED", "TIMEOUT", "OUT_OF_MEMORY", "NODE_FAIL", "PREEMPTED",
            "BOOT_FAIL", "DEADLINE"));

    private final Logger logger = LoggerFactory.getLogger(SlurmTaskRunner.class);

    /**
     * In milliseconds.
     */
    private long pollingInterval = 2000L;

    private Integer graceIterations;

    /** The monitors whose jobs are polled, with the times each has been run again for memory. */
    private final Map<SlurmTaskMonitor, Integer> polled = new LinkedHashMap<>();

    /**
     * Non-null while a polling thread runs. Read and set only under this, together with polled, so
     * the thread cannot end while execute adds a job it would not see.
     */
    private Thread pollingThread;

    /**
     * @param pollingInterval milliseconds between two rounds of asking sacct.
     */
    public void setPollingInterval(long pollingInterval)
    {
        this.pollingInterval = pollingInterval;
    }

    /**
     * @param graceIterations how many more polls a job that has ended without
     *        output files gets before it is taken to have failed; null keeps
     *        the monitor's default.
     */
    public void setGraceIterations(Integer graceIterations)
    {
        this.graceIterations = graceIterations;
    }

    @Override
    public String getExecutionMode()
    {
        return "slurm";
    }

    /**
     * @return a monitor that submits the task as a Slurm job.
     */
    @Override
    protected ExternalTaskMonitor createExternalMonitor(Task task)
    {
        SlurmTaskMonitor monitor = new SlurmTaskMonitor();
        // Task "align" gives job name "wf-align".
        monitor.setJobName("wf-" + task.getName());
        monitor.setNumberOfGraceIterations(graceIterations);
        return monitor;
    }

    /**
     * Submits a Slurm monitor's job and polls it from then on; runs any other
     * monitor as the local runner does.
     */
    @Override
    public void execute(TaskMonitor monitor) throws ExecutionException
    {
        if (!(monitor instanceof SlurmTaskMonitor))
        {
            super.execute(monitor);
            return;
        }
        // Submits the job. A monitor that is not RUNNING afterwards failed to submit and is not
        // polled.
        monitor.run();
        if (monitor.getStatus() == ExecutionStatus.RUNNING)
        {
            synchronized (this)
            {
                // The memory retry count starts at 0.
                polled.put((SlurmTaskMonitor) monitor, 0);
                if (pollingThread == null)
                {
                    pollingThread = new Thread(this::pollJobs, "Slurm job polling");
                    // A daemon thread, so a poller still sleeping cannot keep the JVM alive.
                    pollingThread.setDaemon(true);
                    pollingThread.start();
                }
            }
        }
    }

    /**
     * Waits until the tasks run on this machine have finished and no job is
     * polled any more.
     */
    @Override
    public synchronized void waitForAllTasksToFinish() throws InterruptedException
    {
        super.waitForAllTasksToFinish();
        while (!polled.isEmpty())
        {
            // wait releases the lock, letting the poller remove finished jobs; notifyAll in
            // pollJobs wakes this. The loop covers spurious wakeups.
            wait();
        }
    }

    /**
     * Polls every job each interval, and ends when no job is left to poll.
     */
    private void pollJobs()
    {
        while (true)
        {
            try
            {
                // Sleeping first gives a job just submitted one interval before sacct is asked.
                Thread.sleep(pollingInterval);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends this thread.
                return;
            }
            List<SlurmTaskMonitor> monitors;
            synchronized (this)
            {
                // A snapshot, so sacct runs without the lock held. Jobs added meanwhile are polled
                // in the next round.
                monitors = new ArrayList<>(polled.keySet());
            }
            for (SlurmTaskMonitor monitor : monitors)
            {
                boolean finished;
                // Waiters wait on the monitor, so they cannot see it between its
                // completion and a new run.
                synchronized (monitor)
                {
                    finished = poll(monitor);
                }
                if (finished)
                {
                    synchronized (this)
                    {
                        polled.remove(monitor);
                        notifyAll();
                    }
                }
            }
            synchronized (this)
            {
                // Emptiness is checked under the same lock that execute adds under.
                if (polled.isEmpty())
                {
                    pollingThread = null;
                    return;
                }
            }
        }
    }

    /**
     * Asks sacct about the monitor's job and, when it has ended, tells the
     * monitor, and runs it again with more memory when it ran out of memory.
     *
     * @return true when the monitor is no longer to be polled.
     */
    private boolean poll(SlurmTaskMonitor monitor)
    {
        String jobId = monitor.getJobId();
        String line;
        try
        {
            line = askSacct(jobId);
        }
        catch (IOException e)
        {
            logger.warn("Could not ask sacct about job {} of task {}: {}", jobId, monitor.getName(), e.toString());
            // The job stays polled and is asked about again in the next round.
            return false;
        }
        catch (InterruptedException e)
        {
            // With the interrupt flag set again, the next sleep throws and the thread ends.
            Thread.currentThread().interrupt();
            return false;
        }
        // The line is STATE|EXIT:SIGNAL, where the state may go on, as in "CANCELLED by 1000".
        String[] fields = StringUtils.split(StringUtils.defaultString(line), '|');
        if (fields.length < 2)
        {
            // No line yet, for example when sacct does not list the job yet: ask again later.
            return false;
        }
        // "CANCELLED by 1000" gives "CANCELLED".
        String state = StringUtils.substringBefore(fields[0], " ");
        if (!ENDED_STATES.contains(state))
        {
            // The job is still pending or running.
            return false;
        }
        if ("CANCELLED".equals(state))
        {
            // A cancelled job is reported as killed, with no exit code.
            monitor.killed();
        }
        else
        {
            // The exit code comes before the colon: "1:0" gives 1.
            Integer exitCode = Integer.valueOf(StringUtils.substringBefore(fields[1], ":"));
            if (!monitor.jobCompleted(new JobResult(jobId, exitCode, state)))
            {
                // The outcome is not known yet: it is asked again on the next poll.
                return false;
            }
            if (monitor.getStatus() == ExecutionStatus.RUNNING)
            {
                if (monitor.getJobId() != null && !monitor.getJobId().equals(jobId))
                {
                    // The job ran before its script could be seen and has been submitted again.
                    return false;
                }
                // Submitting it again failed, and the monitor has recorded why.
                monitor.setStatus(ExecutionStatus.COMPLETE);
            }
        }
        int retries;
        synchronized (this)
        {
            // The count is read under the lock that guards polled.
            retries = polled.get(monitor);
        }
        // With two retries the job runs at most three times, ending with four times its first
        // memory.
        if (monitor.failedBecauseOfMemory() && retries < MAXIMUM_MEMORY_RETRIES)
        {
            monitor.increaseMemory();
            logger.warn("Job {} of task {} ran out of memory. Running it again with {} KB.", jobId, monitor.getName(),
                        monitor.getMemoryToReserve());
            // Back to PREPARED so that run submits the job again.
            monitor.setStatus(ExecutionStatus.PREPARED);
            monitor.run();
            synchronized (this)
            {
                // The monitor stays the same key, so its count carries over to the new job.
                polled.put(monitor, retries + 1);
            }
            // If the resubmission left it not RUNNING, it stops being polled.
            return monitor.getStatus() != ExecutionStatus.RUNNING;
        }
        // The caller removes it from polled and wakes any waiters.
        return true;
    }

    /**
     * @return the first line that sacct gives for the job, or null when it
     *         gives none.
     */
    private String askSacct(String jobId) throws IOException, InterruptedException
    {
        // -n drops the header, -P gives '|'-separated fields, and the columns are State and
        // ExitCode. Error output is discarded, so an unread pipe cannot stall sacct.
        Process process = new ProcessBuilder("sacct", "-n", "-P", "-j", jobId, "-o", "State,ExitCode")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
        {
            line = reader.readLine();
            while (reader.readLine() != null)
            {
                // The job's steps follow on more lines; they are read so sacct can end.
            }
        }
        // A non-zero exit becomes an IOException, which the caller logs before polling again.
        int exit = process.waitFor();
        if (exit != 0)
        {
            throw new IOException("sacct ended with " + exit);
        }
        return line;
    }
}
