/*
 * Abstract JAXB base for a program version entry that holds only its required name; TaskDescriptor
 * maps three subclasses of it.
 */
package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes how to find the version of a program a task uses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "programVersion")
public abstract class ProgramVersion
{
    @XmlAttribute(required = true)
    protected String name;

    /**
     * No-argument constructor that JAXB needs to unmarshal; the name is then filled from the
     * attribute.
     */
    public ProgramVersion()
    {
        super();
    }

    public ProgramVersion(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
