/*
 * JAXB-mapped specialisation element with a required name attribute and an optional active flag
 * that is read through isActive.
 */
package org.cyrelin.workflow.xml2.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One specialisation of a pipeline run. Active unless the attribute says false.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "specialisation")
public class Specialisation
{
    @XmlAttribute(required = true)
    protected String name;

    @XmlAttribute
    protected Boolean active;

    public String getName()
    {
        return name;
    }

    public boolean isActive()
    {
        // A missing attribute leaves active null, which counts as true, so only an explicit false
        // turns a specialisation off.
        return active == null ? true : active;
    }
}
