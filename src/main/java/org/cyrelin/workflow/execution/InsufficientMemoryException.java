package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * A task ran out of memory, so it may succeed with more.
 */
public class InsufficientMemoryException extends ExecutionException
{
    private static final long serialVersionUID = 1L;

    /**
     * Takes no cause; the message carries the detail.
     */
    public InsufficientMemoryException(TaskContainer container, String message)
    {
        super(container, message);
    }
}
