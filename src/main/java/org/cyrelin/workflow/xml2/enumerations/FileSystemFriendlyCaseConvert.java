package org.cyrelin.workflow.xml2.enumerations;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * The case conversion applied when a value is escaped for use in a file name.
 */
@XmlEnum
public enum FileSystemFriendlyCaseConvert
{
    /**
     * Pipeline files contain the XML values, not the constant names.
     */
    @XmlEnumValue("same") SAME,
    @XmlEnumValue("upper") TO_UPPER,
    @XmlEnumValue("lower") TO_LOWER;
}
