/*
 * Abstract base holding a required name and an ordered list of child tasks, mapped from four
 * element names to Task and its subclasses; toString returns the name.
 */
package org.cyrelin.workflow.xml2.pipeline;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Something with a name that holds tasks run in order: a pipeline or a task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "taskContainer")
public abstract class TaskContainer
{
    @XmlAttribute(required = true)
    protected String name;

    /**
     * Each child element name maps to its own class, so the list holds mixed kinds, in document
     * order, under the Task type.
     */
    @XmlElements({
        @XmlElement(name = "task", type = Task.class),
        @XmlElement(name = "foreach", type = ForEach.class),
        @XmlElement(name = "argumentLoop", type = ArgumentLoop.class),
        @XmlElement(name = "innerPipeline", type = InnerPipeline.class)
    })
    protected List<Task> tasks;

    public String getName()
    {
        return name;
    }

    public List<Task> getTasks()
    {
        if (tasks == null)
        {
            tasks = new ArrayList<>();
        }
        return tasks;
    }

    @Override
    public String toString()
    {
        // Returns null when no name was set, because the name is returned as is.
        return name;
    }
}
