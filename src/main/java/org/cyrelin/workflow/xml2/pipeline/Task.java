/*
 * JAXB-mapped task element with a type attribute, an optional memory attribute, arg, input and
 * output children, and a transient task descriptor set after parsing. As a task container, a task
 * can also hold child tasks. Each list getter creates its list on first use, and shouldCheckInput
 * and shouldCheckOutput let subclasses exempt named variables from checking.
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

import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;

/**
 * A task in a pipeline: its type names the task descriptor, and it gives
 * values to the descriptor's arguments, inputs and outputs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "task")
public class Task extends TaskContainer
{
    @XmlAttribute
    protected String type;

    /**
     * Unparsed attribute text, null when absent.
     */
    @XmlAttribute
    protected String memory;

    @XmlElement(name = "arg")
    protected List<Argument> arguments;

    @XmlElement(name = "input")
    protected List<Input> inputs;

    @XmlElement(name = "output")
    protected List<Output> outputs;

    /**
     * Not mapped to XML, and null until setDescriptor is called.
     */
    @XmlTransient
    protected TaskDescriptor descriptor;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getMemory()
    {
        return memory;
    }

    public TaskDescriptor getDescriptor()
    {
        return descriptor;
    }

    public void setDescriptor(TaskDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    public List<Argument> getArguments()
    {
        if (arguments == null)
        {
            arguments = new ArrayList<>();
        }
        return arguments;
    }

    /**
     * @return the first argument of that name, or null.
     */
    public Argument getArgument(String name)
    {
        // Scans in document order, so when names repeat the first one wins; an argument whose name
        // is null makes equals throw NullPointerException here.
        for (Argument a : getArguments())
        {
            if (a.getName().equals(name))
            {
                return a;
            }
        }
        return null;
    }

    public List<Input> getInputs()
    {
        if (inputs == null)
        {
            inputs = new ArrayList<>();
        }
        return inputs;
    }

    public List<Output> getOutputs()
    {
        if (outputs == null)
        {
            outputs = new ArrayList<>();
        }
        return outputs;
    }

    public boolean shouldCheckInput(String name)
    {
        // Every input and output is checked by default; ForEach overrides the input check to skip
        // its loop input.
        return true;
    }

    public boolean shouldCheckOutput(String name)
    {
        return true;
    }
}
