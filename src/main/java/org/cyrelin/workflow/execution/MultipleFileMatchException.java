package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskVariable;

/**
 * An exception to represent an error when an input or output definition
 * which is not allowed to expand to multiple files actually matches
 * multiple files.
 *
 */
public class MultipleFileMatchException extends ExecutionException
{
    private static final long serialVersionUID = -7244660991023384802L;

    /**
     * The input or output whose definition matched more than one file.
     */
    private TaskVariable variable;

    public MultipleFileMatchException(Task task, TaskVariable variable)
    {
        super(task);
        this.variable = variable;
    }

    public MultipleFileMatchException(Task task, TaskVariable variable, String message)
    {
        super(task, message);
        this.variable = variable;
    }

    public Task getTask()
    {
        // The cast holds because both constructors pass a Task, not just a TaskContainer, to the
        // superclass.
        return (Task)getTaskContainer();
    }

    public TaskVariable getVariable()
    {
        return variable;
    }
}
