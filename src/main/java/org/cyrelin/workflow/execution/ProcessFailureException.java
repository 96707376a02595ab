/*
 * Exception for an external process that ended in failure, carrying the text it wrote to standard
 * output and standard error alongside the failing task container. Both constructors keep the two
 * output strings as given, and the getters return them unchanged. It reports itself as always
 * retryable. Both printStackTrace overloads print the exception, its stack frames and then the
 * captured error output, so a log shows the process's own complaint beneath the Java trace.
 */
package org.cyrelin.workflow.execution;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

public class ProcessFailureException extends ExecutionException
{
    private static final long serialVersionUID = 3109125275269354726L;

    private String standardOutput;
    private String errorOutput;

    public ProcessFailureException(TaskContainer container, String standardOutput, String errorOutput)
    {
        // A null message is passed on to the four-argument constructor, which hands it to the
        // superclass along with the container.
        this(container, null, standardOutput, errorOutput);
    }

    public ProcessFailureException(TaskContainer container, String message, String standardOutput, String errorOutput)
    {
        super(container, message);
        this.standardOutput = standardOutput;
        this.errorOutput = errorOutput;
    }

    public String getStandardOutput()
    {
        return standardOutput;
    }

    public String getErrorOutput()
    {
        return errorOutput;
    }

    /**
     * Every process failure is treated as worth retrying, whatever the outputs hold;
     * SubtaskFailureException defers to this when such a failure is its cause.
     */
    public boolean canRetry()
    {
        return true;
    }

    public void printStackTrace(PrintStream s)
    {
        // Locking the stream keeps the message, the frames and the error text together when other
        // threads print to the same stream.
        synchronized(s)
        {
            s.println(this);
            for(StackTraceElement trace : getStackTrace())
                s.println("\tat " + trace);
            // isNotBlank skips a null, empty or whitespace-only error output, so no empty "Error
            // output is:" heading appears.
            if(StringUtils.isNotBlank(errorOutput))
            {
                s.println("Error output is:");
                s.println(errorOutput);
            }
        }
    }

    /**
     * Same layout as the PrintStream overload, so output looks alike whichever kind of stream a
     * caller passes.
     */
    public void printStackTrace(PrintWriter s)
    {
        synchronized(s)
        {
            s.println(this);
            for(StackTraceElement trace : getStackTrace())
                s.println("\tat " + trace);
            if(StringUtils.isNotBlank(errorOutput))
            {
                s.println("Error output is:");
                s.println(errorOutput);
            }
        }
    }
}
