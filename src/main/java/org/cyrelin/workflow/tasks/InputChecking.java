package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.execution.IncorrectInputsException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.enumerations.IORequired;

/**
 * Interface implemented by monitors that initially check
 * to see whether their inputs match the task input specification.
 */
public interface InputChecking
{
    /**
     * Return {@code true} if all inputs are correct, {@code false} if any are not.
     * @param taskMonitor  The task monitor for which the inputs should be checked.
     * @param loc  The input location to check.
     * @return Whether inputs were correct.
     */
    boolean inputsCorrect(TaskMonitor taskMonitor, IORequired loc);
    
    /**
     * Fill in an exception object with the filenames that are not correct.
     * An existing exception can be used to throw any problems in the input specification
     * that have already been found.
     * @param taskMonitor  The task monitor for which the inputs should be checked.
     * @param loc  The input location to check.
     * @param except  The exception object to receive any problems.
     */
    void getIncorrectInputs(TaskMonitor taskMonitor, IORequired loc, IncorrectInputsException except);
}
