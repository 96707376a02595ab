package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * Exception thrown by a resolver when it fails to find a constant value for a column.
 * In particular, this is thrown when a task wants only the set of valid values
 * or rows in a column of tabular data, and there are none.
 */
public class MissingTableValueException extends ExecutionException
{
    private static final long serialVersionUID = 772036845691721698L;

    private String columnInfo;

    /**
     * Create a missing value exception when identifying the column by column name.
     * @param container  The container processing the table.
     * @param columnName  The name of the column where the value is missing. May be {@code null}.
     */
    public MissingTableValueException(TaskContainer container, String columnName)
    {
        // Null message. The typed columnName parameter picks the String overload.
        this(container, columnName, null);
    }

    /**
     * Create a missing value exception when identifying the column by column name.
     * @param container  The container processing the table.
     * @param columnName  The name of the column where the value is missing. May be {@code null}.
     * @param message  An explanatory message.
     */
    public MissingTableValueException(TaskContainer container, String columnName, String message)
    {
        super(container, message);
        // The name is stored as it is; null means the column is unknown.
        columnInfo = columnName;
    }

    /**
     * Create a missing value exception when identifying the column by column number.
     * @param container  The container processing the table.
     * @param columnNumber  The column number where the value is missing. May be {@code null}.
     */
    public MissingTableValueException(TaskContainer container, Integer columnNumber)
    {
        // The typed columnNumber parameter picks the Integer overload, so this call is not
        // ambiguous.
        this(container, columnNumber, null);
    }

    /**
     * Create a missing value exception when identifying the column by column number.
     * @param container  The container processing the table.
     * @param columnNumber  The column number where the value is missing. May be {@code null}.
     * @param message  An explanatory message.
     */
    public MissingTableValueException(TaskContainer container, Integer columnNumber, String message)
    {
        super(container, message);
        // Numbers are kept as strings so one field serves both forms; for example, column 3
        // becomes "3", which looks the same as a column named "3".
        columnInfo = columnNumber == null ? null : columnNumber.toString();
    }
    
    /**
     * Get the column number or name.
     * @return the column number or name identifying the column. This may be {@code null} if the column is unknown.
     */
    public String getColumnInfo()
    {
        return columnInfo;
    }
}
