package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.TaskMonitor;

/**
 * The core implementation of all Java tasks.
 */
public interface JavaTask
{
    /**
     * Pre-execution setup.
     * Method implemented for use by advanced inbuilt task implementations.
     * @param taskMonitor  The task monitor running this task.
     * @throws ExecutionException  If the monitor cannot be prepared for execution.
     */
    void prepare(TaskMonitor taskMonitor) throws ExecutionException;

    /**
     * Execution of the task.
     * @param taskMonitor  The task monitor running this task.
     * @throws Throwable  Any exception at all, although {@link ExecutionException} makes more sense.
     */
    void execute(TaskMonitor taskMonitor) throws Throwable;
}
