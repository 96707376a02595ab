/*
 * Lists the shells a command-line program can run under, each with its XML name, the interpreter
 * command and a file suffix. fromValue maps an XML name back to its constant and throws
 * IllegalArgumentException for any other name.
 */
package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum Shell {

    /**
     * BASH shares the "sh" suffix with STANDARD, so a suffix alone does not tell the two apart.
     */
    @XmlEnumValue("sh") STANDARD ("sh" , "/bin/sh"        , "sh"),
    @XmlEnumValue("bash") BASH     ("bash", "/bin/bash"       , "sh"),
    @XmlEnumValue("csh")  CSH      ("csh" , "/usr/bin/csh"    , "csh"),
    /**
     * The perl and ruby commands run through /usr/bin/env, so their path holds a command and an
     * argument, not just a file path.
     */
    @XmlEnumValue("perl") PERL     ("perl", "/usr/bin/env perl", "pl"),
    @XmlEnumValue("ruby") RUBY     ("ruby", "/usr/bin/env ruby", "rb");

    private final String value;
    public final String path;
    public final String suffix;


    private Shell(String value, String executablePath, String fileSuffix)
    {
        this.value = value;
        this.path = executablePath;
        this.suffix = fileSuffix;
    }

    public String value()
    {
        return value;
    }

    public String getPath()
    {
        return path;
    }

    public String getSuffix()
    {
        return suffix;
    }

    /**
     * Compares names exactly and with case counting, in declaration order; the first match is
     * returned.
     */
    public static Shell fromValue(String value)
    {
        for (Shell c: Shell.values())
        {
            if (c.value.equals(value))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(value.toString());
    }
}
