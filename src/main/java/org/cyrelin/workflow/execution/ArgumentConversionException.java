package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * An argument's text cannot be converted to the type its descriptor gives.
 */
public class ArgumentConversionException extends ExecutionException
{
    private static final long serialVersionUID = 1L;

    /**
     * The cause is the error from converting the text.
     */
    public ArgumentConversionException(TaskContainer container, String message, Throwable cause)
    {
        super(container, message, cause);
    }
}
