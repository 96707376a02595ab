/*
 * Collects the inputs a task lacks or has wrongly and builds the message from them when it is
 * read. Callers add inputs one by one before throwing; getMessage renders both lists through the
 * static describe, which the outputs exception shares.
 */
package org.cyrelin.workflow.execution;

import java.util.ArrayList;
import java.util.List;

import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;
import org.cyrelin.workflow.xml2.pipeline.TaskVariable;

/**
 * A task's inputs are missing or do not match their plurality rules.
 */
public class IncorrectInputsException extends ExecutionException
{
    private static final long serialVersionUID = 1L;

    /**
     * Both lists are filled after construction and read only by getMessage, so the message shows
     * whatever was added up to the moment it is read.
     */
    private final List<Input> missingInputs = new ArrayList<>();
    private final List<Input> incorrectInputs = new ArrayList<>();

    public IncorrectInputsException(TaskContainer container)
    {
        super(container);
    }

    public void addMissingInput(Input input)
    {
        missingInputs.add(input);
    }

    public void addIncorrectInput(Input input)
    {
        incorrectInputs.add(input);
    }

    @Override
    public String getMessage()
    {
        return describe(getTaskContainer(), "inputs", missingInputs, incorrectInputs);
    }

    /**
     * Each list adds a clause only when it is not empty: task align with missing input reads gives
     * "Task align: missing inputs [reads]." With both lists empty only "Task align:" remains.
     */
    static String describe(TaskContainer task, String kind, List<? extends TaskVariable> missing,
                           List<? extends TaskVariable> incorrect)
    {
        StringBuilder message = new StringBuilder("Task ").append(task.getName()).append(':');
        if (!missing.isEmpty())
        {
            message.append(" missing ").append(kind).append(' ').append(names(missing)).append('.');
        }
        if (!incorrect.isEmpty())
        {
            message.append(" incorrect ").append(kind).append(' ').append(names(incorrect)).append('.');
        }
        return message.toString();
    }

    /**
     * The list's own toString supplies the brackets and commas in the message.
     */
    private static List<String> names(List<? extends TaskVariable> variables)
    {
        List<String> names = new ArrayList<>();
        for (TaskVariable v : variables)
        {
            names.add(v.getName());
        }
        return names;
    }
}
