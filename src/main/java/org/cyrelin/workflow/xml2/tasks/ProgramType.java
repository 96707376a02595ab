/*
 * JAXB enumeration of the four program kinds a task descriptor can name, each mapped from its XML
 * attribute value.
 */
package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * How a task's program is run.
 */
@XmlEnum
public enum ProgramType
{
    @XmlEnumValue("inbuilt") INBUILT,
    @XmlEnumValue("javaClass") JAVA_CLASS,
    @XmlEnumValue("commandLine") COMMAND_LINE,
    @XmlEnumValue("externalJava") EXTERNAL_JAVA;
}
