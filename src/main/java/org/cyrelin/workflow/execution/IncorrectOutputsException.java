/*
 * Collects a task's missing and incorrect outputs and builds the message from them when it is
 * read, with the same wording as the inputs exception but the word "outputs".
 */
package org.cyrelin.workflow.execution;

import java.util.ArrayList;
import java.util.List;

import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * A task's outputs are missing or do not match their plurality rules.
 */
public class IncorrectOutputsException extends ExecutionException
{
    private static final long serialVersionUID = 1L;

    private final List<Output> missingOutputs = new ArrayList<>();
    private final List<Output> incorrectOutputs = new ArrayList<>();

    public IncorrectOutputsException(TaskContainer container)
    {
        super(container);
    }

    public void addMissingOutput(Output output)
    {
        missingOutputs.add(output);
    }

    public void addIncorrectOutput(Output output)
    {
        incorrectOutputs.add(output);
    }

    /**
     * Through the shared formatter, task sort with missing output sorted reads "Task sort: missing
     * outputs [sorted]."
     */
    @Override
    public String getMessage()
    {
        return IncorrectInputsException.describe(getTaskContainer(), "outputs", missingOutputs, incorrectOutputs);
    }
}
