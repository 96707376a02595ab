/*
 * Holds a named version given by a script, along with two optional argument names. The script
 * setter rejects null or blank text and stores the trimmed script; the constructor with a script
 * goes through it too. The argument setters trim their input and store null for blank input, but
 * JAXB sets the fields directly, so XML values pass through the collapsing adapter instead.
 */
package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rscriptVersion")
public class RScriptVersion extends ProgramVersion
{
    /**
     * Declared with the XML schema Name type, and whitespace is collapsed when read from XML.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name="Name")
    protected String rexecArg;

    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name="Name")
    protected String rlibsArg;

    @XmlElement(name = "script")
    protected String script;

    public RScriptVersion()
    {
        super();
    }

    public RScriptVersion(String name)
    {
        super(name);
    }

    /**
     * Calls setScript rather than assigning the field, so a blank script fails here too.
     */
    public RScriptVersion(String name, String script)
    {
        super(name);
        setScript(script);
    }

    public String getRexecArg()
    {
        return rexecArg;
    }

    public void setRexecArg(String rexecArg)
    {
        // trimToNull turns "  " into null and " x " into "x", so a stored value is either null or
        // non-blank.
        this.rexecArg    = StringUtils.trimToNull(rexecArg);
    }

    public String getRlibsArg()
    {
        return rlibsArg;
    }

    public void setRlibsArg(String rlibsArg)
    {
        this.rlibsArg    = StringUtils.trimToNull(rlibsArg);
    }

    public String getScript()
    {
        return script;
    }

    public void setScript(String script)
    {
        // isBlank covers null, empty and whitespace-only text.
        if (StringUtils.isBlank(script))
        {
            throw new IllegalArgumentException("R script cannot be empty.");
        }
        // Stores the script trimmed, so "\n cmd \n" is kept as "cmd".
        this.script = script.trim();
    }
}
