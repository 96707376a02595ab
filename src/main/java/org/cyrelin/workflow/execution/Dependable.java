package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * Something running that others can wait for and ask about its outcome.
 */
public interface Dependable
{
    /**
     * Blocks until this has finished.
     */
    void waitFor() throws InterruptedException;

    boolean isSuccessful();

    TaskContainer getTask();

    /**
     * @return the failure, or null when there was none.
     */
    Throwable getFailure();

    boolean hasDoneAnyWork();
}
