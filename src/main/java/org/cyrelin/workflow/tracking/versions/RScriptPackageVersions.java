/*
 * Holds an R version and per-package versions read from a two-column CSV. parsePackageFile fills
 * this state, replacing whatever a previous call left, and getVersions reports it as
 * ProgramOrPackageInfo entries. The row named R is kept apart as the interpreter version, and
 * every other row becomes a package in a name-sorted map. Until parsePackageFile has run,
 * getVersions returns an empty collection.
 */
package org.cyrelin.workflow.tracking.versions;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.tracking.ProgramOrPackageInfo;

/**
 * A {@link Versions} implementation for when the version information
 * for a program is in a CSV file containing R package and version information.
 */
public class RScriptPackageVersions implements Versions
{
    public static final String R = "R";

    private String rVersion;
    /**
     * The TreeMap lists packages alphabetically, and a repeated package name keeps the last
     * version read.
     */
    private Map<String, String> packageVersions = new TreeMap<>();

    /**
     * @return Version of R.
     */
    public String getRVersion()
    {
        return rVersion;
    }

    /* (non-Javadoc)
     * @see org.cyrelin.workflow.tracking.versions.Versions#getVersions()
     */
    @Override
    public Collection<ProgramOrPackageInfo> getVersions()
    {
        // One slot beyond the packages leaves room for the R entry.
        List<ProgramOrPackageInfo> packages = new ArrayList<ProgramOrPackageInfo>(packageVersions.size() + 1);

        if (StringUtils.isNotEmpty(rVersion)) {
            // R is listed first and passes false for the flag, while package entries pass true.
            packages.add(new ProgramOrPackageInfo(R, false, rVersion));
        }

        for (Map.Entry<String, String> e : packageVersions.entrySet()) {
            packages.add(new ProgramOrPackageInfo(e.getKey(), true, e.getValue()));
        }

        return packages;
    }

    /**
     * Constructs a new map of packages and their versions from a CSV file.
     * @param packageFile
     * @throws IOException
     */
    protected void parsePackageFile(File packageFile) throws IOException
    {
        if (packageFile == null) {
            throw new IllegalArgumentException("packageFile cannot be null");
        }

        // Resetting first keeps a second parse from mixing with values from an earlier file.
        rVersion = null;
        packageVersions.clear();

        LineNumberReader lineReader = new LineNumberReader(new FileReader(packageFile));
        try {
            CSVReader reader = new CSVReader(lineReader);
            String[] line;
            while ((line = reader.readNext()) != null) {
                // Rows with fewer than two cells are skipped, and extra cells are ignored. A row
                // "pkg","1.2" stores pkg mapped to 1.2, while a row whose name or version trims to
                // empty is dropped.
                if (line.length >= 2) {
                    String p = StringUtils.trimToNull(line[0]);
                    String v = StringUtils.trimToNull(line[1]);
                    if (p != null && v != null) {
                        if (R.equals(p)) {
                            rVersion = v;
                        }
                        else {
                            packageVersions.put(p, v);
                        }
                    }
                }
            }
        }
        finally {
            // Closing the underlying reader also releases the file the CSVReader reads through.
            IOUtils.closeQuietly(lineReader);
        }
    }
}
