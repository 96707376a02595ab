package org.cyrelin.workflow.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * Exception thrown by a resolver when it decides that a table cannot be processed because it does not
 * have the expected number of columns. For example, a row-wise collector intercepting a table of three
 * columns cannot collect them because they cannot be treated as a single column.
 * <p>
 * If the intercepted table does not have enough columns, use exceptions derived from
 * {@link MissingTableValueException} instead.
 * </p>
 */
public class MissingTableColumnException extends ExecutionException
{
    private static final long serialVersionUID = 5775173177010063350L;

    private List<String> problems;

    /**
     * Creates an exception.
     * @param container  The container processing the table.
     */
    public MissingTableColumnException(TaskContainer container)
    {
        // Null message and no problems.
        this(container, null, Collections.<String>emptyList());
    }

    /**
     * Creates an exception.
     * @param container  The container processing the table.
     * @param message    Any useful message explaining the missing column.
     */
    public MissingTableColumnException(TaskContainer container, String message)
    {
        this(container, message, Collections.<String>emptyList());
    }

    /**
     * Creates an exception.
     * @param container  The container processing the table.
     * @param message    Any useful message explaining the missing column.
     * @param problems   A list of all problems with the resolution
     *                   (for example, subsequent results in a column collector).
     */
    public MissingTableColumnException(TaskContainer container, String message, List<String> problems)
    {
        super(container, message);
        // The list is copied and made unmodifiable, so later changes to the caller's list are not
        // seen. A null list throws NullPointerException.
        this.problems = Collections.unmodifiableList(new ArrayList<String>(problems));
    }

    /**
     * Get problems associated with this resolution attempt.
     * @return any problems encountered during the resolution.
     * There may be no problems.
     */
    public List<String> getProblems()
    {
        return problems;
    }

    @Override
    public String toString()
    {
        String list = super.toString();
        // With no problems, the text is the same as the superclass's.
        if (!problems.isEmpty())
        {
            // Append the problems, each on its own line.
            String eol = System.getProperty("line.separator", "\n");
            // Each problem goes on its own line after the base text, so two problems give three
            // lines in all.
            list += eol + StringUtils.join(problems, eol);
        }
        return list;
    }
}
