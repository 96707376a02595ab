/*
 * Abstract base for looping task elements, adding setVariable children and a maximumIterations
 * attribute to what a task already maps.
 */
package org.cyrelin.workflow.xml2.pipeline;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A task that runs its child tasks once per iteration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "loopingTask")
public abstract class LoopingTask extends Task
{
    @XmlElement(name = "setVariable")
    protected List<SetExtraVariable> extraLoopVariables;

    /**
     * Held as unparsed text and null when absent; nothing here enforces a limit.
     */
    @XmlAttribute
    protected String maximumIterations;

    public List<SetExtraVariable> getExtraLoopVariables()
    {
        // Created lazily, so a loop without setVariable elements still returns an empty list that
        // callers can add to.
        if (extraLoopVariables == null)
        {
            extraLoopVariables = new ArrayList<>();
        }
        return extraLoopVariables;
    }

    public String getMaximumIterations()
    {
        return maximumIterations;
    }
}
