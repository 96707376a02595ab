/*
 * Looping task element whose required loopArgument attribute names the argument it iterates over,
 * with an optional loopvar attribute.
 */
package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Runs its child tasks once for each value of its loop argument.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "argumentLoop")
public class ArgumentLoop extends LoopingTask
{
    @XmlAttribute(name = "loopArgument", required = true)
    protected String loopArgumentName;

    /**
     * Null when the loopvar attribute is absent, because no default is applied here.
     */
    @XmlAttribute(name = "loopvar")
    protected String loopVar;

    public String getLoopArgumentName()
    {
        return loopArgumentName;
    }

    public String getLoopVar()
    {
        return loopVar;
    }
}
