package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.execution.IncorrectOutputsException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.enumerations.IORequired;

/**
 * Interface implemented by monitors that check
 * that outputs have been correctly created.
 */
public interface OutputChecking
{
    /**
     * Return {@code true} if all outputs are correct, {@code false} if any are not.
     * @param taskMonitor  The task monitor for which the outputs should be checked.
     * @param loc  The output location to check.
     * @return Whether outputs were correct.
     */
    boolean outputsCorrect(TaskMonitor taskMonitor, IORequired loc);
    
    /**
     * Fill in an exception object with the filenames that are not correct.
     * An existing exception can be used to throw any problems in the output specification
     * that have already been found.
     * @param taskMonitor  The task monitor for which the outputs should be checked.
     * @param loc  The output location to check.
     * @param except  The exception object to receive any problems.
     */
    void getIncorrectOutputs(TaskMonitor taskMonitor, IORequired loc, IncorrectOutputsException except);
}
