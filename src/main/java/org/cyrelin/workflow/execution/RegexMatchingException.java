package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * An exception to represent an error when an attempt to use a regular
 * expression to get a value from input or output files has failed.
 *
 */
public class RegexMatchingException extends ExecutionException
{
    private static final long serialVersionUID = -5971422322252107667L;
    /**
     * The regular expression that failed to yield a value. It is returned by getPattern for
     * reporting.
     */
    private String pattern;

    public RegexMatchingException(TaskContainer container, String pattern)
    {
        super(container);
        this.pattern = pattern;
    }

    public RegexMatchingException(TaskContainer container, String message, String pattern)
    {
        super(container, message);
        this.pattern = pattern;
    }

    public String getPattern()
    {
        return pattern;
    }
}
