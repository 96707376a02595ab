/*
 * JAXB root for a task descriptor: a required name and program element, lists of argument, input
 * and output descriptors, and program versions whose element name picks the subclass. A descriptor
 * can be built by unmarshalling or directly from a name and program type. Each list getter creates
 * its list on first access, so callers get a non-null list they can add to.
 */
package org.cyrelin.workflow.xml2.tasks;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes a task type: its program, arguments, inputs, outputs and the
 * versions of the programs it uses. Read from a file TYPE.xml.
 */
@XmlRootElement(name = "taskDescriptor")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "taskDescriptor")
public class TaskDescriptor
{
    @XmlAttribute(required = true)
    protected String name;

    @XmlElement(required = true)
    protected Program program;

    @XmlElement(name = "argument")
    protected List<ArgumentDescriptor> arguments;

    @XmlElement(name = "input")
    protected List<InputDescriptor> inputs;

    @XmlElement(name = "output")
    protected List<OutputDescriptor> outputs;

    /**
     * The element name decides the class: expressionVersion, externalProgramVersion and
     * rscriptVersion each become their own ProgramVersion subclass, kept in document order.
     */
    @XmlElements({
        @XmlElement(name = "expressionVersion", type = ExpressionVersion.class),
        @XmlElement(name = "externalProgramVersion", type = ExternalProgramVersion.class),
        @XmlElement(name = "rscriptVersion", type = RScriptVersion.class)
    })
    protected List<ProgramVersion> versions;

    /**
     * Needed for JAXB unmarshalling; name and program stay null until the XML fills them.
     */
    public TaskDescriptor()
    {
        super();
    }

    public TaskDescriptor(String name, ProgramType type)
    {
        this.name = name;
        // Builds a descriptor without XML; the lists start null and their getters create them.
        this.program = new Program(type);
    }

    public String getName()
    {
        return name;
    }

    public Program getProgram()
    {
        return program;
    }

    public List<ArgumentDescriptor> getArguments()
    {
        if (arguments == null)
        {
            arguments = new ArrayList<>();
        }
        return arguments;
    }

    public List<InputDescriptor> getInputs()
    {
        if (inputs == null)
        {
            inputs = new ArrayList<>();
        }
        return inputs;
    }

    public List<OutputDescriptor> getOutputs()
    {
        if (outputs == null)
        {
            outputs = new ArrayList<>();
        }
        return outputs;
    }

    public List<ProgramVersion> getVersions()
    {
        if (versions == null)
        {
            versions = new ArrayList<>();
        }
        return versions;
    }
}
