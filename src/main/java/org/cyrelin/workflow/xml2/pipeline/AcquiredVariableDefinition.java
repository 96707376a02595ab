package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A file definition of an input or output: a path, exact or a pattern, that
 * may hold several paths split by a delimiter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "file")
public class AcquiredVariableDefinition
{
    /**
     * The text of the file element. It is a path, a wildcard or a regular expression, according to
     * the pattern attribute.
     */
    @XmlValue
    protected String value;

    @XmlAttribute(name = "pattern")
    protected FilenamePattern patternType;

    /**
     * Null when the attribute is omitted.
     */
    @XmlAttribute(name = "delimiter")
    protected String multipleDelimiter;

    @XmlAttribute
    protected Boolean ordered;

    public String getValue()
    {
        return value;
    }

    /**
     * An omitted pattern attribute means an exact path.
     */
    public FilenamePattern getPatternType()
    {
        return patternType == null ? FilenamePattern.EXACT : patternType;
    }

    public String getMultipleDelimiter()
    {
        return multipleDelimiter;
    }

    /**
     * An omitted attribute reads as false.
     */
    public boolean isOrdered()
    {
        return ordered == null ? false : ordered;
    }
}
