package org.cyrelin.workflow.tracking.versions;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.tracking.ProgramOrPackageInfo;

/**
 * The simplest implementation of {@link Versions} that just holds the name
 * of the program and the version.
 */
public class SimpleVersions implements Versions
{
    /**
     * Once set, program is trimmed and never blank. version is either null or trimmed, non-empty
     * text.
     */
    private String program;
    private String version;

    /**
     * Leaves program null until setProgram is called.
     */
    public SimpleVersions()
    {
    }

    /**
     * Constructs a new {@link SimpleVersions} for the named program.
     * @param program
     */
    public SimpleVersions(String program)
    {
        setProgram(program);
    }

    /**
     * Constructs a new {@link SimpleVersions} with both the program name
     * and the version.
     * @param program
     * @param version
     */
    public SimpleVersions(String program, String version)
    {
        setProgram(program);
        setVersion(version);
    }

    /**
     * @return the name of the program.
     */
    public String getProgram()
    {
        return program;
    }

    /**
     * Sets the name of the program whose version information
     * is being stored.
     * @param program  Cannot be <code>null</code> or blank.
     */
    public void setProgram(String program)
    {
        if (StringUtils.isBlank(program)) {
            throw new IllegalArgumentException(
                    "program cannot be null or empty");
        }

        this.program = program.trim();
    }

    /**
     * @return version information for the program.
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Sets the version string. Any leading and trailing whitespace will be removed.
     * @param version
     */
    public void setVersion(String version)
    {
        // Blank input such as "  " is stored as null, not as an empty string.
        this.version = StringUtils.trimToNull(version);
    }

    /* (non-Javadoc)
     * @see org.cyrelin.workflow.tracking.versions.Versions#getVersions()
     */
    @Override
    public Collection<ProgramOrPackageInfo> getVersions()
    {
        ProgramOrPackageInfo info = new ProgramOrPackageInfo(program, false, version);
        // Always exactly one entry, marked as a program rather than a package. The returned set
        // cannot be modified.
        return Collections.singleton(info);
    }
}
