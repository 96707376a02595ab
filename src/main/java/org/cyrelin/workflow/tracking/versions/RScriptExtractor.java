package org.cyrelin.workflow.tracking.versions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;
import org.cyrelin.workflow.xml2.tasks.RScriptVersion;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;

/**
 * Constructs a {@link RScriptPackageVersions} from a {@link RScriptVersion}.
 */
public class RScriptExtractor extends VersionExtractor
{
    /** Pattern to detect an R include statement. */
    protected static final Pattern INCLUDE_PATTERN = Pattern.compile(
            "(library|require)\\s*\\(.*\\).*", Pattern.MULTILINE);

    /** Pattern to detect an R source statement. */
    protected static final Pattern SOURCE_PATTERN = Pattern.compile(
            "source\\s*\\(\\s*[\"'](.+)[\"']\\s*\\).*", Pattern.MULTILINE);

    /* (non-Javadoc)
     * @see org.cyrelin.workflow.tracking.versions.VersionExtractor#extractVersion(org.cyrelin.workflow.xml2.pipeline.Task, org.cyrelin.workflow.xml2.tasks.ProgramVersion, org.cyrelin.workflow.PipelineConfig)
     */
    @Override
    public Versions extractVersion(Task task, ProgramVersion version, PipelineConfig config)
    {
        RScriptVersion rVersion;
        try {
            rVersion = (RScriptVersion) version;
        }
        catch (ClassCastException e) {
            throw new IllegalArgumentException("version must be a RScriptVersion");
        }

        return doExtractVersion(task, rVersion, config);
    }

    /**
     * Writes out an R script to extract version information, executes it and processes the results.
     * @param task
     * @param version
     * @param config
     */
    private RScriptPackageVersions doExtractVersion(Task task, RScriptVersion version, PipelineConfig config)
    {
        TaskDescriptor td = task.getDescriptor();

        // Find out the path to the R executable. By default, this is Rscript,
        // but somebody might have provided a specific one for the version extraction.
        String rexec = "Rscript";
        if (version.getRexecArg() != null) {
            // Try to get R executable path from the configuration.
            Argument arg = task.getArgument(version.getRexecArg());
            if (arg == null) {
                logger.warn("There is no argument '" + version.getRexecArg() +
                        "' in task " + task.getName() +
                        " to obtain the R executable from for program '" + version.getName() + "'.");
            }
            else {
                rexec = config.formatString(arg.getValue());
            }
        }

        File rpath = new File(rexec);
        // The script is run as "<exec> --vanilla file", which needs Rscript. A path ending in R is
        // swapped for Rscript in the same directory, e.g. /opt/R/bin/R becomes /opt/R/bin/Rscript.
        if ("R".equalsIgnoreCase(rpath.getName())) {
            rpath = new File(rpath.getParentFile(), "Rscript");
        }

        // Find out the path to the R libraries, if there is any.
        String rlibs = null;
        if (version.getRlibsArg() != null) {
            Argument arg = task.getArgument(version.getRlibsArg());
            if (arg == null) {
                logger.warn("There is no argument '" + version.getRlibsArg() +
                        "' in task " + task.getName() +
                        " to obtain the R library path from for program '" + version.getName() + "'.");
            }
            else {
                rlibs = config.formatString(arg.getValue());
            }
        }

        String scriptPath = null;
        if (StringUtils.isNotBlank(version.getScript())) {
            // The script may contain variables that need to be replaced from the task.
            try {
                scriptPath = expandExpression(task, version.getScript(), config);
            }
            catch (ExecutionException ee) {
                logger.error("Cannot create R script path for program '" + version.getName() +
                        "' on task " + task.getName() + ":", ee);
                return null;
            }
        }

        // If there is a script attribute in the version information,
        // parse the script to determine if there are any packages loaded.
        // Write out the temporary R script that reads out the package
        // information out to a CSV file.
        File tempScriptFile = new File(config.getTemporaryDirectory(), "rscript_" + td.getName() + ".R");
        File tempCsvFile = new File(config.getTemporaryDirectory(), "rscript_" + td.getName() + ".csv");

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(tempScriptFile));

            // libPaths goes first so the library lines copied from the script below load packages
            // from this path.
            if (rlibs != null) {
                // The only way to do this is to write this into the
                // temporary script.
                writer.print(".libPaths('");
                writer.print(rlibs);
                writer.println("')");
            }

            if (scriptPath != null) {
                parseRScript(writer, scriptPath);
            }

            // The generated lines collect base, attached and loaded-only packages, look up each
            // version, and put R's own version first under the name "R": major "4" and minor "3.1"
            // give "4.3.1". write.table without column names writes one name,version row per
            // entry, which RScriptPackageVersions reads back.
            writer.println("i <- sessionInfo()");
            writer.println("p <- unique(c(i$base, names(i$otherPkgs), names(i$loadedOnly)))");
            writer.println("v <- sapply(lapply(p, packageVersion), as.character)");
            writer.println("v <- c(paste(R.version$major, R.version$minor, sep='.'), v)");
            writer.println("names(v) <- c('R', p)");
            writer.print("write.table(v, col.names=F, sep=',', file='");
            writer.print(tempCsvFile.getAbsolutePath());
            writer.println("')");
            writer.close();
            // PrintWriter does not throw on write errors. checkError after close reveals them and
            // turns them into an IOException for the handler below.
            if (writer.checkError()) {
                throw new IOException();
            }
        }
        catch (FileNotFoundException e) {
            logger.error("Could not read the source R script {} to determine package versions. " +
                    "Check the version extraction configuration of the task type {} has the correct script.",
                    scriptPath, td.getName());
            return null;
        }
        catch (IOException ioe) {
            logger.error("Could not write R script to {} to determine package versions.", tempScriptFile.getAbsolutePath());
            logger.debug("", ioe);
            return null;
        }
        finally {
            // Covers the paths where an exception skips the close above; closing again has no
            // effect.
            IOUtils.closeQuietly(writer);
        }

        if (logger.isDebugEnabled()) {
            // Log out the contents of the script.
            try {
                logger.debug("R session info script is:\n" +
                        FileUtils.readFileToString(tempScriptFile, UTF8.displayName()));
            }
            catch (IOException ioe) {
                // Ignore. Not important.
            }
        }

        RScriptPackageVersions versions = null;
        try {
            // --vanilla keeps user profiles and saved workspaces from being loaded into the
            // session.
            ProcessBuilder builder = new ProcessBuilder(rpath.getPath(), "--vanilla", tempScriptFile.getAbsolutePath());
            logger.debug("Running " + StringUtils.join(builder.command(), ' '));

            try {
                StringBuilder stdout = new StringBuilder();
                StringBuilder stderr = new StringBuilder();
                Integer exitCode = null;
                Process process = builder.start();
                try {
                    do {
                        try {
                            exitCode = process.exitValue();
                        }
                        catch (IllegalThreadStateException itse) {
                            try {
                                Thread.sleep(100);  // milliseconds.
                            }
                            catch (InterruptedException ie) {
                                // Restores the interrupt flag so the caller can still see it.
                                Thread.currentThread().interrupt();
                                return null;
                            }
                        }
    
                        // Read the output streams from the program if possible.
                        readStreams(process.getInputStream(), stdout, process.getErrorStream(), stderr);
                    } while (exitCode == null);
                }
                finally {
                    process.destroy();
                }

                // exitCode is non-null here because the loop only ends once it is set.
                if (exitCode != 0) {
                    logger.error("Got a non-zero exit code from R: " + exitCode);
                    logger.error("Output stream from R was:\n" + stdout);
                    logger.error("Error stream from R was:\n" + stderr);
                    return null;
                }

                // A zero exit alone does not prove the CSV was written, so its presence is checked
                // too.
                if (!tempCsvFile.exists()) {
                    logger.error("Versions CSV file from R script has not been produced.");
                    return null;
                }
            }
            catch (IOException ioe) {
                logger.error("Could not run R script.");
                return null;
            }

            try {
                versions = new RScriptPackageVersions();
                versions.parsePackageFile(tempCsvFile);
            }
            catch (IOException ioe) {
                logger.error("Could not read the CSV file containing versions produced from R.");
                return null;
            }
        }
        finally {
            // Runs on every path once the script has been written, including the early null
            // returns.
            tempScriptFile.delete();
            tempCsvFile.delete();
        }

        return versions;
    }

    /**
     * Opens the path as written, relative to the JVM working directory, and always closes the
     * reader.
     */
    private void parseRScript(PrintWriter writer, String script) throws IOException
    {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(script));
            parseRScript(writer, reader);
        }
        finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Reads an R script from a {@link BufferedReader} and copies its include statements
     * to a {@link PrintWriter}, with recursive expansion of source statements.
     * @param writer
     * @param reader
     * @throws IOException
     */
    private void parseRScript(PrintWriter writer, BufferedReader reader) throws IOException
    {
        String line;

        // Only lines starting with library or require followed by a parenthesis are copied.
        // Indented or commented-out calls don't match, since the pattern must match the whole
        // line. source('file') lines are followed recursively so packages loaded by sourced
        // scripts are found. All other lines are dropped.
        while ((line = reader.readLine()) != null) {
            Matcher m = INCLUDE_PATTERN.matcher(line);
            if (m.matches()) {
                writer.println(line);
                continue;
            }

            m = SOURCE_PATTERN.matcher(line);
            if (m.matches()) {
                String innerScript = m.group(1);
                parseRScript(writer, innerScript);
            }
        }
    }
}
