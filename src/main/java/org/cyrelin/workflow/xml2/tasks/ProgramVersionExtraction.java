package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Contains the description of how to extract the version information
 * from the program.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "versionExtraction")
public class ProgramVersionExtraction
{
    /**
     * Boxed fields keep null when the attribute is absent; the getters turn null into the
     * defaults.
     */
    @XmlAttribute
    protected Integer line;
    
    @XmlAttribute
    protected Integer group;
    
    @XmlAttribute
    protected Boolean caseSensitive;
    
    /**
     * The pattern is the element's text content, not an attribute.
     */
    @XmlValue
    protected String pattern;
    
    public ProgramVersionExtraction()
    {
        super();
    }

    public ProgramVersionExtraction(String pattern)
    {
        this.pattern = pattern;
    }
    
    public int getLine()
    {
        return line == null ? 1 : line;
    }
    
    
    public void setLine(Integer line)
    {
        // JAXB fills these fields directly under field access, so the range checks apply only to
        // calls made in code.
        if (line != null && line < 1)
        {
            throw new IllegalArgumentException("line must be >= 1");
        }
        this.line = line;
    }

    public int getGroup()
    {
        return group == null ? 0 : group;
    }

    public void setGroup(Integer group)
    {
        if (group != null && group < 0)
        {
            throw new IllegalArgumentException("group must be >= 0");
        }
        this.group = group;
    }

    public boolean isCaseSensitive()
    {
        // Matching is case-insensitive unless caseSensitive is set to true.
        return caseSensitive == null ? false : caseSensitive;
    }

    public void setCaseSensitive(Boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    public String getPattern()
    {
        return pattern;
    }

    public void setPattern(String pattern)
    {
        this.pattern = pattern;
    }
    
}
