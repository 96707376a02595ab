/*
 * Writes a task descriptor with expression, external-program and R-script versions, one of them
 * for a program that does not exist, and runs a one-task pipeline with standard error captured.
 * The @BeforeClass method writes every file into the class-wide temporary folder and fills the
 * static log and exit code, and each test only searches that log.
 */
package org.cyrelin.workflow.tracking.versions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.cyrelin.workflow.PipelineRunner;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * After a task succeeds, the versions its descriptor names are logged.
 * One pipeline run serves every test here.
 */
public class VersionRecordingTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * The last test expects this to be 0 even though one version could not be found.
     */
    private static int exitCode;

    /**
     * Holds everything written to standard error during the run, which is where the version lines
     * are expected.
     */
    private static String log;

    @BeforeClass
    public static void runPipeline() throws Exception
    {
        File dir = folder.getRoot();
        // main.R loads tools itself and sources helper.R, which requires splines, so the logged
        // packages must include one that is loaded only through a sourced file.
        Files.writeString(new File(dir, "main.R").toPath(),
                          "library(tools)\nsource('" + dir + "/helper.R')\nx <- 1\n");
        Files.writeString(new File(dir, "helper.R").toPath(), "require(splines)\n");
        // For bash, group 1 of the pattern is taken from the first output line. java -version
        // writes to standard error, hence stderr='true', and the quoted text is taken. The ghost
        // program has no extraction.
        Files.writeString(new File(dir, "tool.xml").toPath(),
            "<taskDescriptor name='tool'>"
            + "<program type='commandLine'><executable>echo ${label} > ${result}</executable></program>"
            + "<argument name='label'/><argument name='script'/><output name='result'/>"
            + "<expressionVersion name='tool'><value>${label}</value></expressionVersion>"
            + "<externalProgramVersion name='bash'><executable>bash --version</executable>"
            + "<extraction line='1' group='1'>.*version (\\S+) .*</extraction></externalProgramVersion>"
            + "<externalProgramVersion name='java' stderr='true'><executable>java -version</executable>"
            + "<extraction group='1'>.*\"(.+)\".*</extraction></externalProgramVersion>"
            + "<externalProgramVersion name='ghost'><executable>no-such-program --version</executable>"
            + "</externalProgramVersion>"
            + "<rscriptVersion name='analysis'><script>${script}</script></rscriptVersion>"
            + "</taskDescriptor>");
        // label 2.5.1 becomes the expression version and script points the R version at main.R.
        // ${dir} is filled from the "dir=" argument passed to the runner.
        Files.writeString(new File(dir, "pipeline.xml").toPath(),
            "<pipeline name='versions'><task name='t' type='tool'><arg name='label'>2.5.1</arg>"
            + "<arg name='script'>${dir}/main.R</arg>"
            + "<output name='result'><file>${dir}/out.txt</file></output></task></pipeline>");
        // The original stream is kept so it can be put back. The replacement flushes on each
        // println, so the buffer holds all output once the run returns.
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        try
        {
            exitCode = PipelineRunner.run(new String[] {new File(dir, "pipeline.xml").getPath(), "dir=" + dir});
        }
        finally
        {
            // This runs in finally, so a run that throws still restores standard error, and the
            // log is still kept.
            System.setErr(err);
            log = buffer.toString();
        }
    }

    @Test
    public void expressionVersionIsBuiltFromATaskArgument()
    {
        assertTrue(log, log.contains("Task t used program tool version 2.5.1"));
    }

    @Test
    public void externalProgramVersionIsTakenFromALineAndGroupOfItsOutput()
    {
        // Only the shape is checked (digits, a dot, digits, then any non-space up to the line end)
        // because the installed bash version varies.
        assertTrue(log, log.matches("(?s).*Task t used program bash version \\d+\\.\\d+[^\\s]*\n.*"));
        // This compares against the running JVM's java.version, so the java found by the shell
        // must be the one running the tests.
        assertTrue(log, log.contains("Task t used program java version " + System.getProperty("java.version")));
    }

    @Test
    public void rscriptVersionGivesRAndThePackagesTheScriptLoads()
    {
        // As with bash, only the shape of the R version is fixed.
        assertTrue(log, log.matches("(?s).*Task t used program R version \\d+\\.\\d+\\.\\d+\n.*"));
        assertTrue(log, log.contains("Task t used package tools version"));
        assertTrue(log, log.contains("Task t used package splines version"));
    }

    @Test
    public void aVersionWhoseProgramIsMissingIsLoggedAndTheTaskSucceeds()
    {
        assertTrue(log, log.contains("Task t: the version of ghost could not be found."));
        assertEquals(log, 0, exitCode);
    }
}
