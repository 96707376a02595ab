/*
 * Wraps the failure of a subtask inside a task, keeping the parent task in the superclass and the
 * subtask here. Every constructor funnels into the four-argument one, and message and cause may
 * each be null. Whether the failure is retryable is decided entirely by the wrapped cause.
 */
package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

public class SubtaskFailureException extends ExecutionException
{
    private static final long serialVersionUID = -2686408671846471289L;

    private TaskContainer subtask;

    public SubtaskFailureException(Task task, TaskContainer subtask)
    {
        // A null message and null cause are passed on, so this failure has neither until another
        // constructor supplies them.
        this(task, subtask, null, null);
    }

    public SubtaskFailureException(Task task, TaskContainer subtask, String message)
    {
        this(task, subtask, message, null);
    }

    public SubtaskFailureException(Task task, TaskContainer subtask, Throwable cause)
    {
        this(task, subtask, null, cause);
    }

    public SubtaskFailureException(Task task, TaskContainer subtask,
                                   String message, Throwable cause)
    {
        super(task, message, cause);
        this.subtask = subtask;
    }

    /**
     * Returns the container that was passed as the task to the constructor, typed as the general
     * TaskContainer.
     */
    public TaskContainer getTask()
    {
        return getTaskContainer();
    }

    public TaskContainer getSubtask()
    {
        return subtask;
    }

    /**
     * Rethrowing the cause lets the catch clauses sort it by type. An ExecutionException defers to
     * its own canRetry; for example, a ProcessFailureException cause gives true. Any other
     * throwable, or no cause at all, gives false.
     */
    public boolean canRetry()
    {
        Throwable cause = getCause();
        if(cause == null)
            return false;
        try
        {
            throw cause;
        }
        catch(ExecutionException e)
        {
            return e.canRetry();
        }
        catch(Throwable t)
        {
            return false;
        }
    }
}
