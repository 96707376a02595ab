package org.cyrelin.workflow.xml2.pipeline;

/**
 * The kind of task variable a file is looked up for.
 */
public enum TaskVariableSet
{
    /**
     * Has no XML mapping, unlike the other enumerations here.
     */
    INPUT,
    OUTPUT;
}
