package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * A failure while running a task or a set of tasks.
 */
public class ExecutionException extends Exception
{
    private static final long serialVersionUID = 4930158717645618209L;

    /**
     * Transient, so it is not serialised; after deserialisation it is null. PipelineRunner checks
     * for null before using it.
     */
    private final transient TaskContainer taskContainer;

    public ExecutionException(TaskContainer container)
    {
        // Both the message and the cause are null.
        this(container, null, null);
    }

    public ExecutionException(TaskContainer container, String message)
    {
        this(container, message, null);
    }

    public ExecutionException(TaskContainer container, String message, Throwable cause)
    {
        super(message, cause);
        this.taskContainer = container;
    }

    public TaskContainer getTaskContainer()
    {
        return taskContainer;
    }

    /**
     * @return whether running the task again may succeed.
     */
    public boolean canRetry()
    {
        // The base class never allows a retry; subclasses may override this.
        return false;
    }
}
