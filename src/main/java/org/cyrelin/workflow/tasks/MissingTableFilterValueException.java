package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * Exception thrown by a filter when it fails to find a constant value for a column.
 */
public class MissingTableFilterValueException extends MissingTableValueException
{
    /**
     * Every constructor only delegates; this class exists so that filter failures can be caught
     * separately from other missing-value failures.
     */
    private static final long serialVersionUID = -5302728652772146427L;

    /**
     * Create a missing value exception when identifying the column by column number.
     * @param container  The container processing the table.
     * @param columnNumber  The column number where the value is missing. May be {@code null}.
     * @param message  An explanatory message.
     */
    public MissingTableFilterValueException(TaskContainer container, Integer columnNumber, String message)
    {
        // The Integer and String overloads clash on a bare null argument, so callers must cast the
        // null.
        super(container, columnNumber, message);
    }

    /**
     * Create a missing value exception when identifying the column by column number.
     * @param container  The container processing the table.
     * @param columnNumber  The column number where the value is missing. May be {@code null}.
     */
    public MissingTableFilterValueException(TaskContainer container, Integer columnNumber)
    {
        // Gives no message, only the column number.
        super(container, columnNumber);
    }

    /**
     * Create a missing value exception when identifying the column by column name.
     * @param container  The container processing the table.
     * @param columnName  The name of the column where the value is missing. May be {@code null}.
     * @param message  An explanatory message.
     */
    public MissingTableFilterValueException(TaskContainer container, String columnName, String message)
    {
        // The column name is stored as given.
        super(container, columnName, message);
    }

    /**
     * Create a missing value exception when identifying the column by column name.
     * @param container  The container processing the table.
     * @param columnName  The name of the column where the value is missing. May be {@code null}.
     */
    public MissingTableFilterValueException(TaskContainer container, String columnName)
    {
        super(container, columnName);
    }
}
