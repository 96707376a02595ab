/*
 * An execution failure for a task container whose expression names an undefined variable; it keeps
 * the argument descriptor involved.
 */
package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;
import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;

/**
 * An expression names a variable that has no definition.
 */
public class UndefinedTaskVariableException extends ExecutionException
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialised, and after deserialisation this is null.
     */
    private final transient ArgumentDescriptor descriptor;

    public UndefinedTaskVariableException(TaskContainer container, String message, ArgumentDescriptor descriptor)
    {
        super(container, message);
        this.descriptor = descriptor;
    }

    public ArgumentDescriptor getDescriptor()
    {
        return descriptor;
    }
}
