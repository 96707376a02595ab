package org.cyrelin.workflow.tracking.versions;

import java.util.Collection;

import org.cyrelin.workflow.tracking.ProgramOrPackageInfo;

/**
 * Interface describing classes that represent version information.
 */
public interface Versions
{
    /**
     * @return the programs or packages identified as used by the
     * task and their versions.
     */
    Collection<ProgramOrPackageInfo> getVersions();
}
