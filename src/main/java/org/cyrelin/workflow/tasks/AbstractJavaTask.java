package org.cyrelin.workflow.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.CollectiveExecutionException;
import org.cyrelin.workflow.execution.Dependable;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.SubtaskFailureException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base class for all embedded Java tasks.
 */
public abstract class AbstractJavaTask implements JavaTask
{
    /** Logging for all Java tasks. */
    protected Logger logger = LoggerFactory.getLogger(JavaTask.class);

    /** The task definition. */
    protected Task task;

    /** The pipeline configuration. */
    protected PipelineConfig configuration;

    /** Factory for running sets of subtasks. */
    @Autowired(required=false)
    @Qualifier("monitorSet")
    protected ObjectFactory<MonitorSet> monitorSetFactory;

    /**
     * Default constructor used by subclasses.
     */
    protected AbstractJavaTask()
    {}

    /**
     * Method synonym for JavaBean property {@code task}.
     * @return The task definition contained in this job.
     */
    public Task getTask()
    {
        return task;
    }

    /**
     * Method synonym for JavaBean property {@code task}.
     * @param task The task definition for this job.
     */
    public void setTask(Task task)
    {
        this.task = task;
    }

    /**
     * Method synonym for JavaBean property {@code configuration}.
     * @param config The pipeline configuration for this run.
     */
    public void setConfiguration(PipelineConfig config)
    {
        this.configuration = config;
    }

    /**
     * Does nothing. Override this method to implement any task initialisation.
     */
    @Override
    public void prepare(TaskMonitor taskMonitor) throws ExecutionException
    {
    }

    /**
     * Wait for all monitors to complete, and then throw an exception if any task has failed.
     * @param failMessage  Message for the exception if any monitor has not run successfully.
     * @param monitors  The monitors to check.
     * @throws InterruptedException  If wait is interrupted.
     * @throws ExecutionException  If any monitor failed.
     * @see #checkMonitorsAndThrow(String, Collection)
     */
    protected void waitForMonitorsAndThrow(String failMessage, Dependable... monitors) throws ExecutionException, InterruptedException
    {
        waitForMonitorsAndThrow(failMessage, Arrays.asList(monitors));
    }

    /**
     * Wait for all monitors to complete, and then throw an exception if any task has failed.
     * @param failMessage  Message for the exception if any monitor has not run successfully.
     * @param monitors  The monitors to check.
     * @throws InterruptedException  If wait is interrupted.
     * @throws ExecutionException  If any monitor failed.
     * @see #checkMonitorsAndThrow(String, Collection)
     */
    protected void waitForMonitorsAndThrow(String failMessage, Collection<? extends Dependable> monitors) throws ExecutionException, InterruptedException
    {
        // Wait for all monitors first.
        for (Dependable mon : monitors)
        {
            // Every monitor is waited on before any is checked, so one early failure never leaves
            // other subtasks still running when the exception is thrown.
            mon.waitFor();
        }
        // Now check for failures across all the monitors.
        checkMonitorsAndThrow(failMessage, monitors);
    }

    /**
     * Check that all monitors completed successfully, and throw an exception if any task has failed.
     * @param failMessage  Message for the exception if any monitor has not run successfully.
     * @param monitors  The monitors to check.
     * @throws ExecutionException  If any monitor failed.
     */
    protected void checkMonitorsAndThrow(String failMessage, Dependable... monitors) throws ExecutionException
    {
        checkMonitorsAndThrow(failMessage, Arrays.asList(monitors));
    }
    
    /**
     * Check that all monitors completed successfully, and throw an exception if any task has failed.
     * @param failMessage  Message for the exception if any monitor has not run successfully.
     * @param monitors  The monitors to check.
     * @throws ExecutionException  If any monitor failed.
     */
    protected void checkMonitorsAndThrow(String failMessage, Collection<? extends Dependable> monitors) throws ExecutionException
    {
        // Collect together any failures.
        List<SubtaskFailureException> failures = new ArrayList<SubtaskFailureException>(monitors.size());
        for (Dependable mon : monitors)
        {
            if (!mon.isSuccessful())
            {
                // The monitor's failure becomes the cause, so the original error is kept in the
                // chain.
                failures.add(new SubtaskFailureException(task, mon.getTask(), failMessage, mon.getFailure()));
            }
        }
        // Throw appropriately.
        throwCombinedException(failures);
    }

    /**
     * Zero failures returns normally, one failure is rethrown unwrapped, and two or more are
     * wrapped in a single CollectiveExecutionException.
     */
    private void throwCombinedException(Collection<? extends ExecutionException> failures) throws ExecutionException
    {
        // This returns if no exception was thrown.
        switch (failures.size())
        {
            case 0:
                return;
                
            case 1:
                // A single failure is thrown as it is, so callers see the SubtaskFailureException
                // itself rather than a collective wrapper holding one item.
                throw failures.iterator().next();
                
            default:
                throw new CollectiveExecutionException(task, task.getType() + " task failed due to subtask failures",
                        failures);
        }
    }

    /**
     * Returns {@code true} if any job in the set has done hard work.
     * @param subtasks  The monitors to test.
     * @return Whether any of them did hard work.
     * @see Dependable#hasDoneAnyWork()
     */
    protected boolean haveAnySubtasksDoneWork(Dependable... subtasks)
    {
        return haveAnySubtasksDoneWork(Arrays.asList(subtasks));
    }

    /**
     * Returns {@code true} if any job in the set has done hard work.
     * @param subtasks  The monitors to test.
     * @return Whether any of them did hard work.
     * @see Dependable#hasDoneAnyWork()
     */
    protected boolean haveAnySubtasksDoneWork(Collection<? extends Dependable> subtasks)
    {
        boolean workDone = false;
        // A null or empty collection reports no work done.
        if (subtasks != null)
        {
            for (Dependable d : subtasks)
            {
                // The short-circuit means hasDoneAnyWork() is not called on the remaining subtasks
                // once one has reported work.
                workDone = workDone || d.hasDoneAnyWork();
            }
        }
        return workDone;
    }

    /**
     * Create a monitor set using the default configuration object for this task.
     * {@link MonitorSet#afterCreation(PipelineConfig, Task)} is called on it before it is returned.
     * @return A new monitor set instance.
     * @throws ExecutionException  If the monitor set cannot be initialised.
     * @throws IllegalStateException  If no monitor set factory has been injected into this object.
     */
    protected MonitorSet createMonitorSet() throws ExecutionException
    {
        return createMonitorSet(null, null);
    }

    /**
     * Create a monitor set with a given configuration object.
     * {@link MonitorSet#afterCreation(PipelineConfig, Task)} is called on it before it is returned.
     * @param config  The configuration object to use for the monitor set.
     * @return A new monitor set instance.
     * @throws ExecutionException  If the monitor set cannot be initialised.
     * @throws IllegalStateException  If no monitor set factory has been injected into this object.
     */
    protected MonitorSet createMonitorSet(PipelineConfig config) throws ExecutionException
    {
        return createMonitorSet(null, config);
    }

    /**
     * Create a monitor set with a given name, and using the default configuration object for this task.
     * {@link MonitorSet#afterCreation(PipelineConfig, Task)} is called on it before it is returned.
     * @param name  The name of the monitor set.
     * @return A new monitor set instance.
     * @throws ExecutionException  If the monitor set cannot be initialised.
     * @throws IllegalStateException  If no monitor set factory has been injected into this object.
     */
    protected MonitorSet createMonitorSet(String name) throws ExecutionException
    {
        return createMonitorSet(name, null);
    }

    /**
     * Create a monitor set with a given name and configuration object.
     * {@link MonitorSet#afterCreation(PipelineConfig, Task)} is called on it before it is returned.
     * @param name  The name of the monitor set.
     * @param config  The configuration object to use for the monitor set.
     * @return A new monitor set instance.
     * @throws ExecutionException  If the monitor set cannot be initialised.
     * @throws IllegalStateException  If no monitor set factory has been injected into this object.
     */
    protected MonitorSet createMonitorSet(String name, PipelineConfig config) throws ExecutionException
    {
        // The factory is injected with required=false, so its absence is only detected here, when
        // a set is first requested.
        if (monitorSetFactory == null) throw new IllegalStateException("The monitor set factory was not injected.");

        // A blank or whitespace-only name counts as no name, so the set is named after this task.
        name = StringUtils.trimToNull(name);
        if (name == null)
        {
            name = task.getName();
        }
        if (config == null)
        {
            // A null config falls back to this task's own configuration.
            config = configuration;
        }

        MonitorSet ms = monitorSetFactory.getObject();
        ms.setName(name);
        // afterCreation must run before the set is returned; runSubtaskMonitorSets rejects any set
        // still in the NEW state.
        ms.afterCreation(config, task);
        return ms;
    }

    /**
     * Create a set of monitors for all subtasks of this task, run them,
     * and wait for them to complete.
     * @param failMessage  The error message to use if any subtasks fail.
     * @return A monitor set for the task. It will have completed successfully.
     * @throws InterruptedException  If the subtasks are interrupted.
     * @throws ExecutionException  If any subtask fails.
     */
    protected MonitorSet runSubtasks(String failMessage) throws ExecutionException, InterruptedException
    {
        // A null or blank message is replaced, so a task named "align" fails with "align failed".
        if (StringUtils.trimToNull(failMessage) == null)
        {
            failMessage = task.getName() + " failed";
        }
        
        MonitorSet ms = createMonitorSet(task.getName());
        ms.run();
        // Returns only if the whole set succeeded; any failure is thrown from here.
        waitForMonitorsAndThrow(failMessage, ms);
        return ms;
    }
}
