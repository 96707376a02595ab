/*
 * Collects the failures of one task's subtasks into one exception. PipelineRunner's printer walks
 * getFailures to print each failure nested under it.
 */
package org.cyrelin.workflow.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * Several failures of one task's subtasks.
 */
public class CollectiveExecutionException extends ExecutionException
{
    private static final long serialVersionUID = 1L;

    private final List<ExecutionException> failures;

    public CollectiveExecutionException(TaskContainer container, String message,
                                        Collection<? extends ExecutionException> failures)
    {
        super(container, message);
        // Copied, so later changes to the passed collection do not show here; getFailures hands
        // out this list itself.
        this.failures = new ArrayList<>(failures);
    }

    public List<ExecutionException> getFailures()
    {
        return failures;
    }
}
