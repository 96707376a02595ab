package org.cyrelin.workflow.tracking;

/**
 * The version of one program, or of one package that a program loaded.
 */
public class ProgramOrPackageInfo
{
    private final String name;
    private final boolean isPackage;
    private final String version;

    /**
     * Immutable once built. isPackage false means the entry is the program itself, not a package
     * it loaded.
     */
    public ProgramOrPackageInfo(String name, boolean isPackage, String version)
    {
        this.name = name;
        this.isPackage = isPackage;
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public boolean isPackage()
    {
        return isPackage;
    }

    public String getVersion()
    {
        return version;
    }
}
