package org.cyrelin.workflow.cluster;

/**
 * What the queue tells of a finished job.
 */
public class JobResult
{
    private final String jobId;
    /**
     * May be null; testForSuccessRegularTask treats null as a failure.
     */
    private final Integer exitCode;
    private final String state;

    /**
     * Stored as given, without checks.
     */
    public JobResult(String jobId, Integer exitCode, String state)
    {
        this.jobId = jobId;
        this.exitCode = exitCode;
        this.state = state;
    }

    public String getJobId()
    {
        return jobId;
    }

    public Integer getExitCode()
    {
        return exitCode;
    }

    /**
     * @return the job's final state as the queue names it, such as COMPLETED or OUT_OF_MEMORY.
     */
    public String getState()
    {
        return state;
    }
}
