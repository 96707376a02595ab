/*
 * Signals that an expression could not be expanded for a task container, carrying the container, a
 * message and its cause.
 */
package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * An expression cannot be expanded.
 */
public class ExpressionExpansionException extends ExecutionException
{
    private static final long serialVersionUID = 1L;

    public ExpressionExpansionException(TaskContainer container, String message, Throwable cause)
    {
        super(container, message, cause);
    }
}
