package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * How a file definition is matched against file names.
 */
@XmlEnum
public enum FilenamePattern
{
    /**
     * These XML values are the ones written in the pattern attribute of a file element.
     */
    @XmlEnumValue("exact") EXACT,
    @XmlEnumValue("wildcard") WILDCARD,
    @XmlEnumValue("regex") REGEX;
}
