package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Whether an input or output is one file or several.
 */
@XmlEnum
public enum Fileset
{
    /**
     * These XML values are written in a descriptor's plurality attribute.
     */
    @XmlEnumValue("single") SINGLE,
    @XmlEnumValue("multiple") MULTIPLE;
}
