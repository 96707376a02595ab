package org.cyrelin.workflow;

/**
 * How a reference to a variable that has no value is treated.
 */
public enum MissingVariableBehaviour
{
    /** Log a warning and leave the reference as written. */
    WARNING;
}
