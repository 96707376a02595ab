/*
 * Finds a program's version by running it. The executable expression is expanded into a command
 * line and launched, and stdout and stderr are collected by polling until the process exits. The
 * chosen stream is then narrowed to one configured line and, if a pattern is set, to one capture
 * group, and wrapped in a SimpleVersions. Failures to expand, launch or read are logged and return
 * null, while a non-zero exit only warns and extraction goes on.
 */
package org.cyrelin.workflow.tracking.versions;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ExternalProgramVersion;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;
import org.cyrelin.workflow.xml2.tasks.ProgramVersionExtraction;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;

/**
 * Runs an external program and determines its version based on the output.
 */
public class ExternalProgramExtractor extends VersionExtractor
{
    /* (non-Javadoc)
     * @see org.cyrelin.workflow.tracking.versions.VersionExtractor#extractVersion(org.cyrelin.workflow.xml2.pipeline.Task, org.cyrelin.workflow.xml2.tasks.ProgramVersion, org.cyrelin.workflow.PipelineConfig)
     */
    @Override
    public Versions extractVersion(Task task, ProgramVersion version, PipelineConfig config)
    {
        ExternalProgramVersion externalVersion;
        try {
            // A descriptor of another ProgramVersion subtype is reported as an
            // IllegalArgumentException instead of a cast failure.
            externalVersion = (ExternalProgramVersion) version;
        }
        catch (ClassCastException e) {
            throw new IllegalArgumentException("version must be an ExternalProgramVersion");
        }

        return doExtractVersion(task, externalVersion, config);
    }

    /**
     * Generates the command line for the program, runs it, reads the output and extracts
     * the version.
     * @param task
     * @param version
     * @param config
     */
    private SimpleVersions doExtractVersion(Task task, ExternalProgramVersion version, PipelineConfig config)
    {
        TaskDescriptor td = task.getDescriptor();

        String commandLine;
        try {
            // Task variables and @-qualified environment or system-property references in the
            // executable are substituted here, so the command line only exists after expansion.
            commandLine = expandExpression(task, version.getExecutable(), config);
        }
        catch (ExecutionException e) {
            logger.error("Could not get version information for task type " + td.getName());
            logger.error(
                    ClassUtils.getShortClassName(e.getClass()) + ": " + e.getMessage());
            return null;
        }

        Process process;
        try {
            // exec(String) splits the expanded command line at whitespace into the program and its
            // arguments.
            process = Runtime.getRuntime().exec(commandLine);
        }
        catch (IOException e) {
            logger.error("Could not run program to get the '" + version + "' version. Command line was:");
            logger.error(commandLine);
            logger.error("Error was:", e);
            return null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Running process to get version information for " + version.getName());
            logger.debug(commandLine);
        }

        StringBuilder stdout = new StringBuilder();
        StringBuilder stderr = new StringBuilder();

        // Stays null until exitValue succeeds, and that is the only thing that ends the polling
        // loop.
        Integer exitCode = null;

        try {
            do {
                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, so each pass either records the exit code or sleeps 100 ms.
                    exitCode = process.exitValue();
                }
                catch (IllegalThreadStateException itse) {
                    Thread.sleep(100);  // milliseconds.
                }

                // Read the output streams from the program if possible.
                readStreams(process.getInputStream(), stdout, process.getErrorStream(), stderr);
            } while (exitCode == null);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption after this
            // method gives up with null.
            Thread.currentThread().interrupt();
            return null;
        }
        catch (IOException e) {
            logger.error("Could not read output to obtain the '" + version + "' version.");
            logger.error("Error was:", e);
            return null;
        }
        finally {
            // Runs on every way out of the loop, including the early returns above.
            process.destroy();
        }

        // exitCode is non-null here because the loop only ends normally once exitValue has
        // returned.
        if (exitCode != 0) {
            logger.warn("Had a non-zero exit code for fetching the version of " + td.getName() +
                    " program " + version.getName());
            logger.warn("Will try to extract the version information anyway.");
        }

        // The descriptor decides which stream carries the version text, since some programs print
        // it on standard error.
        String programOutput = version.isStderr() ? stderr.toString() : stdout.toString();
        ProgramVersionExtraction extraction = version.getExtraction();

        // Without an extraction rule the whole captured output, newlines included, becomes the
        // version, and SimpleVersions trims only its ends.
        String result = programOutput;
        if (extraction != null) {
            try {
                Pattern extractPattern = null;
                // A blank pattern means line selection only, and the case-insensitive flags cover
                // non-ASCII letters too.
                if (StringUtils.isNotBlank(extraction.getPattern())) {
                    try {
                        extractPattern = Pattern.compile(extraction.getPattern(),
                                extraction.isCaseSensitive() ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
                    }
                    catch (PatternSyntaxException e) {
                        logger.error("Could not compile a regular expression from the extraction pattern for task type " + td.getName());
                        logger.error("Problem is: " + e.getMessage());
                        // extractPattern stays null, so the selected line is used unaltered.
                        logger.error("Will proceed without a pattern, and will use the whole line.");
                        logger.debug("The pattern compilation exception:", e);

                    }
                }

                LineNumberReader reader = new LineNumberReader(new StringReader(programOutput));
                String line;
                while ((line = reader.readLine()) != null && reader.getLineNumber() <= extraction.getLine()) {
                    if (reader.getLineNumber() == extraction.getLine()) {
                        result = line;
                        if (extractPattern != null) {
                            Matcher m = extractPattern.matcher(line);
                            // matches() needs the entire line to match, and when it doesn't the
                            // whole line stays as the result.
                            if (m.matches()) {
                                int groupIndex = extraction.getGroup();
                                // groupCount excludes group 0, so asking for group 3 of a
                                // two-group pattern falls back to group 0, which is the whole line
                                // because the match covered it all.
                                if (m.groupCount() < groupIndex) {
                                    logger.warn("There are fewer capture groups for the extraction pattern '" +
                                            extraction.getPattern() + "' than the group specified (" +
                                            extraction.getGroup() + ").");
                                    logger.warn("Using the whole line for the version.");
                                    groupIndex = 0;
                                }
                                // A group that took no part in the match yields null, and
                                // SimpleVersions then records no version.
                                result = m.group(groupIndex);
                            }
                        }
                    }
                }
            }
            catch (IOException e) {
                logger.error("Got an IOException reading from a string: " + e.getMessage());
            }
        }

        return new SimpleVersions(version.getName(), result);
    }
}
