package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A variable set from a group of the foreach pattern for each file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "variable")
public class ForEachVariableSpec
{
    @XmlAttribute(required = true)
    protected String name;

    /**
     * Boxed, so an omitted group attribute reads as null rather than 0, and callers must handle
     * null.
     */
    @XmlAttribute
    protected Integer group;

    public String getName()
    {
        return name;
    }

    public Integer getGroup()
    {
        return group;
    }
}
