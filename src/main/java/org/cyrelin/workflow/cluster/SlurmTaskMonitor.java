package org.cyrelin.workflow.cluster;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.ExecutionStatus;
import org.cyrelin.workflow.execution.InsufficientMemoryException;
import org.cyrelin.workflow.execution.TaskMonitor;

/**
 * Runs a command line or external Java task as a Slurm job: the job is
 * submitted with sbatch, and the runner that polls the queue tells this
 * monitor when the job has ended.
 */
public class SlurmTaskMonitor extends ScheduledTaskMonitor
{
    /** The state Slurm gives a job that went over its memory. */
    private static final String OUT_OF_MEMORY_STATE = "OUT_OF_MEMORY";

    /**
     * Submits the shell file with sbatch and keeps the job id it prints.
     */
    @Override
    protected void submitToJobTracker() throws IOException, ExecutionException, InterruptedException
    {
        // --parsable makes sbatch print only the id. The absolute paths keep the log files
        // independent of the job's working directory.
        List<String> command = new ArrayList<>(Arrays.asList("sbatch", "--parsable", "--job-name=" + getJobName(),
                                                             "--output=" + outputFile.getAbsolutePath(),
                                                             "--error=" + errorFile.getAbsolutePath()));
        // A task that names no memory gets the cluster's default.
        if (task.getMemory() != null)
        {
            // The size is in kilobytes, hence "K": 2097152 gives --mem=2097152K. It grows with
            // each increaseMemory.
            command.add("--mem=" + getMemoryToReserve() + "K");
        }
        command.add(shellFile.getAbsolutePath());
        Process process = new ProcessBuilder(command).start();
        String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        String err = IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8);
        // A non-zero exit means no job exists, and the trimmed error output is reported.
        if (process.waitFor() != 0)
        {
            throw new ExecutionException(task, "sbatch could not submit task " + getName() + ": " + StringUtils.trim(err));
        }
        // With --parsable, sbatch prints the id, followed by ";cluster" on a multi-cluster system.
        setJobId(StringUtils.substringBefore(out.trim(), ";"));
        logger.info("Task {} is job {}: {}", getName(), jobId, String.join(" ", command));
    }

    /**
     * Finds and checks the task's files before making its command line, as
     * a submission does not go through the local run that would do it.
     */
    @Override
    public void createCommandLine() throws ExecutionException
    {
        prepareRun();
        super.createCommandLine();
    }

    @Override
    public boolean jobCompleted(JobResult result)
    {
        // Stored first, because testForSuccess reads it.
        exitCode = result.getExitCode();
        if (OUT_OF_MEMORY_STATE.equals(result.getState()))
        {
            fail(new InsufficientMemoryException(task, "Job " + result.getJobId() + " of task " + getName() +
                                                       " went over its " + getMemoryToReserve() + " KB of memory."));
            // The known outcome makes testForSuccess give FAILURE.
            successful = Boolean.FALSE;
        }
        // false while the outcome is still unknown; the runner then polls the job again.
        boolean done = handleJobCompletedResult(testForSuccess());
        // Versions are recorded only for a run that completed and succeeded.
        if (getStatus() == ExecutionStatus.COMPLETE && isSuccessful())
        {
            recordVersions();
        }
        return done;
    }

    /**
     * @return UNKNOWN while the job has written neither its output nor its
     *         error file; else SUCCESS when it exited with 0 and its outputs
     *         are correct, and FAILURE otherwise.
     */
    @Override
    protected TaskMonitor.TestForSuccessResult testForSuccessRegularTask()
    {
        // Either file existing counts as the job having run.
        if (!outputFile.exists() && !errorFile.exists())
        {
            return TaskMonitor.TestForSuccessResult.UNKNOWN;
        }
        setAnyWorkDone(true);
        // A null exit code counts as a failure, like a non-zero one.
        if (exitCode == null || exitCode != 0)
        {
            return TaskMonitor.TestForSuccessResult.FAILURE;
        }
        try
        {
            // A finishRun error turns a zero exit into a failure, with the error recorded.
            finishRun();
            return TaskMonitor.TestForSuccessResult.SUCCESS;
        }
        catch (ExecutionException | IOException e)
        {
            fail(e);
            return TaskMonitor.TestForSuccessResult.FAILURE;
        }
    }

    /**
     * As {@link #testForSuccessRegularTask()}, but an error file that names
     * the out of memory error records an InsufficientMemoryException and
     * gives FAILURE.
     */
    @Override
    protected TaskMonitor.TestForSuccessResult testForSuccessExternalJavaTask()
    {
        try
        {
            // Reads the whole error file into memory.
            if (errorFile.exists() &&
                FileUtils.readFileToString(errorFile, StandardCharsets.UTF_8).contains(OUT_OF_MEMORY_CLASS_NAME))
            {
                setAnyWorkDone(true);
                fail(new InsufficientMemoryException(task, "Task " + getName() + " ran out of memory: its error output names " +
                                                           OUT_OF_MEMORY_CLASS_NAME + "."));
                return TaskMonitor.TestForSuccessResult.FAILURE;
            }
        }
        catch (IOException e)
        {
            // An error file that cannot be read leaves the exit code to decide.
            logger.warn("Could not read error file {}: {}", errorFile.getAbsolutePath(), e.toString());
        }
        // Without the out of memory error, the exit code and outputs decide as usual.
        return testForSuccessRegularTask();
    }

    /**
     * Doubles the memory for the next run of the job.
     */
    void increaseMemory()
    {
        // Starting from 1048576 K, two retries give 2097152 K and then 4194304 K.
        currentMemoryKilobytes *= 2;
        memoryIncreased = true;
    }
}
