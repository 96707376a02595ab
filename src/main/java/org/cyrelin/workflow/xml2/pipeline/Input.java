/*
 * JAXB-mapped input element of a task: a list of file definitions, the ordered, anyFileOk and
 * minimumNumber attributes, and a transient input descriptor. isRequired defers to that
 * descriptor, so setDescriptor must be called first.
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
import org.cyrelin.workflow.xml2.tasks.InputDescriptor;

/**
 * The files given to a task input.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "input")
public class Input extends TaskVariable
{
    @XmlElement(name = "file")
    protected List<AcquiredVariableDefinition> definitions;

    @XmlAttribute
    protected Boolean ordered;

    @XmlAttribute
    protected Boolean anyFileOk;

    /**
     * Kept as raw attribute text and not parsed here; null when the attribute is absent.
     */
    @XmlAttribute
    protected String minimumNumber;

    @XmlTransient
    protected InputDescriptor descriptor;

    @Override
    public List<AcquiredVariableDefinition> getAcquiredDefinitions()
    {
        // Created on first access when no file element set it, so callers always get a non-null
        // list they can add to.
        if (definitions == null)
        {
            definitions = new ArrayList<>();
        }
        return definitions;
    }

    public boolean isOrdered()
    {
        // An absent attribute leaves the Boolean null, which reads as false; isAnyFileOk follows
        // the same rule.
        return ordered == null ? false : ordered;
    }

    public boolean isAnyFileOk()
    {
        return anyFileOk == null ? false : anyFileOk;
    }

    public String getMinimumNumber()
    {
        return minimumNumber;
    }

    public InputDescriptor getDescriptor()
    {
        return descriptor;
    }

    public void setDescriptor(InputDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    public boolean isRequired(IORequired minimumRequired)
    {
        // Throws NullPointerException if no descriptor was set.
        return descriptor.isRequired(minimumRequired);
    }
}
