/*
 * JAXB-mapped output element of a task: file definitions, an expectedNumber attribute and a
 * transient output descriptor. getDefinition and getPatternType take the first file definition as
 * the output's own, and isRequired defers to the descriptor that is set after parsing.
 */
package org.cyrelin.workflow.xml2.pipeline;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.tasks.OutputDescriptor;

/**
 * The file or files a task output is written to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "output")
public class Output extends TaskVariable
{
    @XmlElement(name = "file")
    protected List<AcquiredVariableDefinition> definitions;

    /**
     * Raw attribute text, not parsed here; null when the attribute is absent.
     */
    @XmlAttribute
    protected String expectedNumber;

    @XmlTransient
    protected OutputDescriptor descriptor;

    @Override
    public List<AcquiredVariableDefinition> getAcquiredDefinitions()
    {
        if (definitions == null)
        {
            definitions = new ArrayList<>();
        }
        return definitions;
    }

    /**
     * @return the one file definition of this output.
     */
    public AcquiredVariableDefinition getDefinition()
    {
        // Only the first definition is used; with none, get(0) throws IndexOutOfBoundsException,
        // and getPatternType fails the same way.
        return getAcquiredDefinitions().get(0);
    }

    public FilenamePattern getPatternType()
    {
        // Gives EXACT when the first definition has no pattern attribute.
        return getDefinition().getPatternType();
    }

    public String getExpectedNumber()
    {
        return expectedNumber;
    }

    public OutputDescriptor getDescriptor()
    {
        return descriptor;
    }

    public void setDescriptor(OutputDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    public boolean isRequired(IORequired minimumRequired)
    {
        // Throws NullPointerException if setDescriptor was never called.
        return descriptor.isRequired(minimumRequired);
    }
}
