package org.cyrelin.workflow.xml2.pipeline;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A named argument, input or output of a task in a pipeline. Not mapped itself, so
 * an argument can take its value from its text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class TaskVariable
{
    @XmlAttribute(required = true)
    protected String name;

    public String getName()
    {
        return name;
    }

    /**
     * @return the file definitions of this variable, empty for an argument.
     */
    public abstract List<AcquiredVariableDefinition> getAcquiredDefinitions();
}
