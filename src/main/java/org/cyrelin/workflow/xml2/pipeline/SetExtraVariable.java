package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.util.FilenameEscapeTool;
import org.cyrelin.workflow.xml2.enumerations.FileSystemFriendlyCaseConvert;

/**
 * A variable a loop sets for each iteration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setVariable")
public class SetExtraVariable
{
    @XmlAttribute(required = true)
    protected String name;

    @XmlAttribute(required = true)
    protected String value;

    /**
     * Null when omitted, which leaves values unchanged. Otherwise it is the case conversion given
     * to the escape tool.
     */
    @XmlAttribute
    protected FileSystemFriendlyCaseConvert fileSystemFriendly;

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * @return the value escaped for a file name when fileSystemFriendly is set,
     * else unchanged.
     */
    public String formatString(String formatted)
    {
        if (fileSystemFriendly == null)
        {
            return formatted;
        }
        // A new escape tool is built on each call, using this variable's case conversion.
        return new FilenameEscapeTool(fileSystemFriendly).escapeForFilename(formatted);
    }
}
