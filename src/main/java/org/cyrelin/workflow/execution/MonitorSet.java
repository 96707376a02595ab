/*
 * Runs a container's child tasks one after another on its own daemon thread, giving each to the
 * task runner and waiting for it before starting the next. afterCreation must come before run, as
 * it sets the configuration and container that runTasks reads. Status, failure and the work-done
 * flag are shared between threads under this object's lock, and setStatus wakes any thread in
 * waitFor.
 */
package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the child tasks of a pipeline or task in order, on a thread of its own,
 * through the task runner. It ends when the last child ends or the first fails.
 */
public class MonitorSet implements Dependable
{
    @Autowired
    private TaskRunner taskRunner;

    private String name;

    private PipelineConfig config;

    private TaskContainer container;

    /**
     * Goes NEW, READY, RUNNING, COMPLETE; waitFor returns only at COMPLETE.
     */
    private ExecutionStatus status = ExecutionStatus.NEW;

    private Throwable failure;

    private boolean anyWorkDone;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Takes a clone of the configuration, as loops change theirs after each set is made.
     */
    public void afterCreation(PipelineConfig config, TaskContainer container)
    {
        this.config = config.clone();
        this.container = container;
        setStatus(ExecutionStatus.READY);
    }

    /**
     * Starts running the child tasks and returns at once.
     */
    public void run()
    {
        setStatus(ExecutionStatus.RUNNING);
        // RUNNING is set before the thread starts, so once run returns a caller sees RUNNING or
        // COMPLETE.
        Thread thread = new Thread(this::runTasks, "MonitorSet " + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void runTasks()
    {
        try
        {
            for (Task task : container.getTasks())
            {
                TaskMonitor monitor = taskRunner.runTask(config, task);
                monitor.waitFor();
                synchronized (this)
                {
                    // Once true it stays true; a later child doing no work cannot clear it.
                    anyWorkDone = anyWorkDone || monitor.hasDoneAnyWork();
                }
                if (!monitor.isSuccessful())
                {
                    // The first failing child ends the loop, and later children are never started.
                    setFailure(monitor.getFailure());
                    break;
                }
            }
        }
        catch (Throwable t)
        {
            // Covers failures from the runner itself, such as a task that cannot be prepared, and
            // an interrupted wait.
            setFailure(t);
        }
        finally
        {
            // Set even after an exception, so threads in waitFor are released on failure too.
            setStatus(ExecutionStatus.COMPLETE);
        }
    }

    private synchronized void setFailure(Throwable failure)
    {
        this.failure = failure;
    }

    public synchronized ExecutionStatus getStatus()
    {
        return status;
    }

    private synchronized void setStatus(ExecutionStatus status)
    {
        this.status = status;
        notifyAll();
    }

    @Override
    public synchronized void waitFor() throws InterruptedException
    {
        while (status != ExecutionStatus.COMPLETE)
        {
            wait();
        }
    }

    @Override
    public synchronized boolean isSuccessful()
    {
        // A set still running counts as unsuccessful even before any failure.
        return status == ExecutionStatus.COMPLETE && failure == null;
    }

    @Override
    public TaskContainer getTask()
    {
        return container;
    }

    @Override
    public synchronized Throwable getFailure()
    {
        return failure;
    }

    @Override
    public synchronized boolean hasDoneAnyWork()
    {
        return anyWorkDone;
    }
}
