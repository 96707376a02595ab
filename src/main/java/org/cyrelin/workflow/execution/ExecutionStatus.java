package org.cyrelin.workflow.execution;

/**
 * The stages of a task monitor or monitor set, in order.
 */
public enum ExecutionStatus
{
    NEW,
    READY,
    PREPARED,
    RUNNING,
    COMPLETE,
    /**
     * TaskMonitor.waitFor treats FINALISED like COMPLETE; MonitorSet stops at COMPLETE.
     */
    FINALISED;
}
