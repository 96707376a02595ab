package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.PipelineLoaderListener;
import org.cyrelin.workflow.notification.NotificationListener;
import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Interface for a class that actually executes tasks to give
 * alternatives for running tasks on local or remote nodes.
 *
 */
public interface TaskRunner extends NotificationListener, PipelineLoaderListener
{
    /**
     * Names the execution mode this runner provides, one of the local or remote alternatives the
     * interface allows. Tasks run through prepareTask and then execute, which runTask combines in
     * one call.
     */
    String getExecutionMode();

    /**
     * Prepare a process to run (but does not actually run it). This creates a task monitor
     * and informs it of the process to monitor.
     *
     * @param config The pipeline config to run in.
     * @param task The task to run.
     * @return A task monitor to monitor the task's progress.
     * @throws ExecutionException
     */
    TaskMonitor prepareTask(PipelineConfig config, Task task)
    throws ExecutionException;

    /**
     * Prepare and run a task. This just links the following calls:
     * <pre>
     * TaskMonitor monitor = prepareTask(config, task);
     * execute(monitor);
     * </pre>
     *
     * @param config The pipeline config to run in.
     * @param task The task to run.
     * @return A task monitor to monitor the task's progress.
     * @throws ExecutionException
     */
    TaskMonitor runTask(PipelineConfig config, Task task)
    throws ExecutionException;

    /**
     * Actually run the process prepared by the target task. This should
     * ensure that the task monitor is informed of the outcome, either
     * immediately (for example the kind of error you get when Java
     * cannot start another process) or when a successful thread gains
     * an exit status.
     * <p>
     * Placeholder tasks (such as emitter and batch tasks) and failed
     * processes should not be executed, but this method is not required
     * to throw an exception in either case.
     * </p>
     *
     * @param monitor The monitor of the task to run, previously prepared.
     * @throws ExecutionException
     */
    void execute(TaskMonitor monitor)
    throws ExecutionException;

    /**
     * Wait until all scheduled tasks for running finish, even if they go
     * in the backlog.
     * @throws InterruptedException
     */
    public void waitForAllTasksToFinish()
    throws InterruptedException;
}
