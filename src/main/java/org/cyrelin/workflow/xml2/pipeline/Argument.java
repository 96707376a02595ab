/*
 * One arg element of a pipeline task: its text content is the value, and its descriptor is
 * attached after parsing instead of being read from XML.
 */
package org.cyrelin.workflow.xml2.pipeline;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;

/**
 * An argument value given to a task. The text may hold configuration variables.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "arg")
public class Argument extends TaskVariable
{
    @XmlValue
    protected String value;

    /**
     * Not mapped to XML, and null until setDescriptor is called.
     */
    @XmlTransient
    protected ArgumentDescriptor descriptor;

    public String getValue()
    {
        return value;
    }

    public ArgumentDescriptor getDescriptor()
    {
        return descriptor;
    }

    public void setDescriptor(ArgumentDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    /**
     * Arguments name no files, so this returns an immutable empty list, and adding to it throws
     * UnsupportedOperationException.
     */
    @Override
    public List<AcquiredVariableDefinition> getAcquiredDefinitions()
    {
        return Collections.emptyList();
    }
}
