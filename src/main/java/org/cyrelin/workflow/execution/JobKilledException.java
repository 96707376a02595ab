package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * A task's job was killed before it ended.
 */
public class JobKilledException extends ExecutionException
{
    private static final long serialVersionUID = 1L;

    /**
     * Like InsufficientMemoryException, it takes a message and no cause.
     */
    public JobKilledException(TaskContainer container, String message)
    {
        super(container, message);
    }
}
